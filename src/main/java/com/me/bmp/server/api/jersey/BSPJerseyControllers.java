package com.me.bmp.server.api.jersey;

import com.me.bmp.server.api.controller.addons.AddOnManagementController;
import com.me.bmp.server.api.controller.addons.AddOnsController;
import com.me.bmp.server.api.controller.browserrouter.BrowserRouterController;
import com.me.bmp.server.api.controller.compliance.ComplianceController;
import com.me.bmp.server.api.controller.devices.DeviceController;
import com.me.bmp.server.api.controller.extensions.ExtensionsController;
import com.me.bmp.server.api.controller.files.FilesController;
import com.me.bmp.server.api.controller.javarulesmanager.JavaRulesManagerController;
import com.me.bmp.server.api.controller.meta.GettingStartedController;
import com.me.bmp.server.api.controller.metrack.METrackController;
import com.me.bmp.server.api.controller.nativehost.NativeHostController;
import com.me.bmp.server.api.controller.profiles.ProfilesController;
import com.me.bmp.server.api.controller.webdomains.WebDomainsController;
import com.me.bmp.server.api.controller.webdomains.group.WebDomainGroupsController;

import java.util.Arrays;
import java.util.List;

/**
 * The REST controllers of the add-on, handed to the host's controller loader.
 */
public class BSPJerseyControllers {

    public static List<Class<?>> bspJerseyControllers() {
        return Arrays.asList(GettingStartedController.class, ProfilesController.class, WebDomainsController.class,
                WebDomainGroupsController.class, ExtensionsController.class, AddOnsController.class,
                AddOnManagementController.class, NativeHostController.class, BrowserRouterController.class,
                JavaRulesManagerController.class, ComplianceController.class, DeviceController.class,
                FilesController.class, METrackController.class);
    }
}
