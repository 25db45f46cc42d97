// Stands in for the host's SettingsUtil: whether the server is reached through NAT (setting bsp.nat.address).
package com.me.devicemanagement.framework.webclient.settings;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

public class SettingsUtil {

    public static boolean isNATConfigured() {
        return ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties().containsKey("NAT_ADDRESS");
    }
}
