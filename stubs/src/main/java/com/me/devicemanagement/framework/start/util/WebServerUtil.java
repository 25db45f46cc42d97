// Stands in for the host's web server settings: those of the embedded Tomcat the stand-in serves with.
package com.me.devicemanagement.framework.start.util;

import java.util.Properties;

import org.apache.catalina.util.SessionConfig;

public class WebServerUtil {

    public static Properties getWebServerSettings() {
        Properties settings = new Properties();
        // No context overrides Tomcat's session cookie name, so its default is the one in use.
        settings.setProperty("apache.catalina.SESSION_COOKIE_NAME", SessionConfig.getSessionCookieName(null));
        return settings;
    }
}
