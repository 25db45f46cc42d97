package com.me.bmp.server.api.jersey;

/**
 * Names under which the add-on hands its REST controllers to the host's controller loader.
 */
public class BMPProvider {

    public static final String BMPAPI = "BMPAPI";
}
