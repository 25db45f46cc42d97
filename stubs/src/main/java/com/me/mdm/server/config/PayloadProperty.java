// Stands in for the host's payload property: a configuration column's name and value.
package com.me.mdm.server.config;

public class PayloadProperty {

    public String name;
    public Object value;
}
