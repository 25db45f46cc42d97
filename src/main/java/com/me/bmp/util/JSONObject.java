package com.me.bmp.util;

import org.json.JSONException;

/**
 * A JSON object read from text the way browsers read extension files (manifest.json,
 * messages.json), which may hold // and block comments: comments outside strings are skipped.
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject(String source) throws JSONException {
        super(stripComments(source));
    }

    private static String stripComments(String source) {
        StringBuilder sb = new StringBuilder(source.length());
        boolean inString = false;
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (inString) {
                sb.append(c);
                if (c == '\\' && i + 1 < source.length()) {
                    sb.append(source.charAt(++i));
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '/' && source.startsWith("//", i)) {
                int end = source.indexOf('\n', i);
                i = (end < 0 ? source.length() : end) - 1;
            } else if (c == '/' && source.startsWith("/*", i)) {
                int end = source.indexOf("*/", i + 2);
                i = (end < 0 ? source.length() : end + 2) - 1;
            } else {
                inString = c == '"';
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
