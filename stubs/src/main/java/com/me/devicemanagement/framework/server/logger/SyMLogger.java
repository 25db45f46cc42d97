// Stands in for the host's logging helpers.
package com.me.devicemanagement.framework.server.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SyMLogger {

    public static void info(Logger logger, String sourceClass, String sourceMethod, String message) {
        logger.logp(Level.INFO, sourceClass, sourceMethod, message);
    }

    public static void error(Logger logger, String sourceClass, String sourceMethod, String message, Exception e) {
        logger.logp(Level.SEVERE, sourceClass, sourceMethod, message, e);
    }
}
