package com.me.bmp.server.api.jersey;

import com.me.bmp.server.api.controller.meta.GettingStartedController;

import java.util.ArrayList;
import java.util.List;

/**
 * The REST controllers of the add-on, handed to the host's controller loader.
 */
public class BSPJerseyControllers {

    public static List<Class<?>> bspJerseyControllers() {
        List<Class<?>> controllers = new ArrayList<>();
        controllers.add(GettingStartedController.class);
        return controllers;
    }
}
