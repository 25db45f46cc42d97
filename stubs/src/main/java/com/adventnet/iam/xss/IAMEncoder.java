// Stands in for the host's encoder: text made safe to put into HTML or into an SQL string literal.
package com.adventnet.iam.xss;

public class IAMEncoder {

    public static String encodeHTML(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#x27;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The text with each single quote doubled, for use inside a quoted SQL literal. */
    public static String encodeSQL(String text) {
        return text == null ? null : text.replace("'", "''");
    }
}
