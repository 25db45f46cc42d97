// Stands in for the host's link helper: links to help articles carry the product's tracking code.
package com.me.devicemanagement.framework.server.util;

public class UrlReplacementUtil {

    private static final String TRACK_CODE = "src=server";

    /** The URL with the tracking code as its last query parameter (before any fragment), replacing one it already has. */
    public static String replaceUrlAndAppendTrackCode(String url) {
        int hash = url.indexOf('#');
        String fragment = hash < 0 ? "" : url.substring(hash);
        String base = (hash < 0 ? url : url.substring(0, hash)).replaceAll("([?&])src=[^&]*&?", "$1").replaceAll("[?&]$", "");
        return base + (base.contains("?") ? "&" : "?") + TRACK_CODE + fragment;
    }
}
