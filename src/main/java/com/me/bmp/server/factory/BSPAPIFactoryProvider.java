package com.me.bmp.server.factory;

import com.me.bmp.server.util.BSPUtilHandler;

/**
 * Hands out the edition-specific implementation of the add-on's helpers.
 */
public class BSPAPIFactoryProvider {

    private static BSPAPIFactory bspUtilAPI = null;

    public static BSPAPIFactory getBSPUtilAPI() {
        if (bspUtilAPI == null) {
            bspUtilAPI = new BSPUtilHandler();
        }
        return bspUtilAPI;
    }
}
