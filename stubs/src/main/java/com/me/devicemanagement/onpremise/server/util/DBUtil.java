// Stands in for the host's database helpers (on-premise package name).
package com.me.devicemanagement.onpremise.server.util;

public class DBUtil extends com.me.devicemanagement.framework.server.util.DBUtil {
}
