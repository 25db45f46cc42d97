package com.me.bmp.util.defaultvalues;

/**
 * Default formats of the add-on.
 */
public class BMPDefaults {

    public static final String defaultTimeFormat = "MMM dd, yyyy hh:mm a";
}
