// Stands in for the host's REST application: the controllers add-ons handed to the controller loader, and the
// providers their registration file names.
package com.me.ems.framework.common.core;

import com.me.devicemanagement.onpremise.start.HostRegistrations;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;

public class HostRestApplication extends ResourceConfig {

    public HostRestApplication() throws ClassNotFoundException {
        register(JacksonFeature.class);
        for (String provider : JerseyControllerLoader.getInstance().getProviderNames()) {
            for (Class<?> controller : JerseyControllerLoader.getInstance().getControllerClasses(provider)) {
                register(controller);
            }
        }
        for (String provider : HostRegistrations.list("rest.providers")) {
            register(Class.forName(provider));
        }
    }
}
