// Stands in for the host's modern management configuration actions.
package com.me.dc.integration.mdm.mdmactions;

public class ConfigurationAction {

    public static final int CREATE_MODERN_COLLECTION = 1;
    public static final int MODIFY_MODERN_COLLECTION = 2;
    public static final int PUBLISH_MODERN_COLLECTION = 3;
}
