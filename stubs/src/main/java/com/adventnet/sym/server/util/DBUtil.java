// Stands in for the host's database helpers (older package name).
package com.adventnet.sym.server.util;

public class DBUtil extends com.me.devicemanagement.framework.server.util.DBUtil {
}
