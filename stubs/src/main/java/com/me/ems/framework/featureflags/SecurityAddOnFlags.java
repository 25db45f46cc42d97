// Stands in for the host's feature flags of security add-ons: an add-on applies when the host has it in AddOns.
package com.me.ems.framework.featureflags;

import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityAddOnFlags {

    private static final Logger LOGGER = Logger.getLogger("SecurityAddonLogger");
    private static SecurityAddOnFlags instance;

    public static SecurityAddOnFlags getInstance() {
        if (instance == null) {
            instance = new SecurityAddOnFlags();
        }
        return instance;
    }

    public boolean isAddonApplicable(String addOnName) {
        try {
            return !new SecurityAddonHandlerUtil().getAddonsDObyAddonName(addOnName).isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read add-on " + addOnName, e);
            return false;
        }
    }
}
