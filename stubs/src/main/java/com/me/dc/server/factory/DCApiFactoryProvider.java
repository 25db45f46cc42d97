// Stands in for the host's second API factory: modern-management configuration and the notification service.
package com.me.dc.server.factory;

public class DCApiFactoryProvider {

    private static final DCModernMgmtAPI MODERN_MGMT = new DCModernMgmtAPI();
    private static final NotificationServiceAPI NOTIFICATIONS = new NotificationServiceAPI();

    public static DCModernMgmtAPI getDCModernMgmtAPI() {
        return MODERN_MGMT;
    }

    public static NotificationServiceAPI getNotificationServiceAPI() {
        return NOTIFICATIONS;
    }
}
