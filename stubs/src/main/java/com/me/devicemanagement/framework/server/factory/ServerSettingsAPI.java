// Stands in for the host's ServerSettingsAPI: the server's NAT settings, from the settings bsp.nat.address and
// bsp.nat.https.port (system properties).
package com.me.devicemanagement.framework.server.factory;

import java.util.Properties;

public class ServerSettingsAPI {

    /** NAT_ADDRESS and NAT_HTTPS_PORT, each present only when set. */
    public Properties getNATConfigurationProperties() {
        Properties props = new Properties();
        String address = System.getProperty("bsp.nat.address");
        if (address != null && !address.isEmpty()) {
            props.put("NAT_ADDRESS", address);
            props.put("NAT_HTTPS_PORT", Integer.valueOf(System.getProperty("bsp.nat.https.port", "443")));
        }
        return props;
    }
}
