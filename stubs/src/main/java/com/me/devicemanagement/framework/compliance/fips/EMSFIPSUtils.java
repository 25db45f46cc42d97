// Stands in for the host's FIPS settings: FIPS mode is on when the setting (system property) bsp.fips.mode is "true".
package com.me.devicemanagement.framework.compliance.fips;

public class EMSFIPSUtils {

    public static boolean isFIPSModeEnabled() {
        return Boolean.getBoolean("bsp.fips.mode");
    }
}
