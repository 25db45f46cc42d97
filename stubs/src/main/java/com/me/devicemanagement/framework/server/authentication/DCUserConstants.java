// Stands in for the host's user constants: a login's computer scope and the visible role status.
package com.me.devicemanagement.framework.server.authentication;

public class DCUserConstants {

    public static final int ALL_COMPUTERS_USER = 0;
    public static final int CG_MAPPED_USER = 1;
    public static final int RO_MAPPED_USER = 2;
    public static final int VISIBLE_ROLE = 1;
}
