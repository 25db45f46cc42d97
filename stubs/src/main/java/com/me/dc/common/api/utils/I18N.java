// Stands in for the host's message lookup (API package name).
package com.me.dc.common.api.utils;

public class I18N {

    public static String getMsg(String key, Object... args) {
        return com.adventnet.i18n.I18N.getMsg(key, args);
    }
}
