// Stands in for the host's API factory: hands out the host's services.
package com.me.devicemanagement.framework.server.factory;

import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.cache.CacheAccessAPI;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.fileaccess.FileSystemAccess;
import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;

public class ApiFactoryProvider {

    private static final AuthUtilAccessAPI AUTH = new AuthUtilAccessAPI();
    private static final FileAccessAPI FILES = new FileSystemAccess();
    private static final CacheAccessAPI CACHE = new CacheAccessAPI();
    private static final SchedulerAPI SCHEDULER = new SchedulerAPI();
    private static final PersistenceAPI PERSISTENCE = new PersistenceAPI();
    private static final ZipUtilAPI ZIP = new ZipUtilAPI();
    private static final ServerSettingsAPI SERVER_SETTINGS = new ServerSettingsAPI();
    private static final EvaluatorAPI EVALUATOR = new EvaluatorAPI();

    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return AUTH;
    }

    public static FileAccessAPI getFileAccessAPI() {
        return FILES;
    }

    public static CacheAccessAPI getCacheAccessAPI() {
        return CACHE;
    }

    public static SchedulerAPI getSchedulerAPI() {
        return SCHEDULER;
    }

    public static PersistenceAPI getPersistenceAPI() {
        return PERSISTENCE;
    }

    public static ZipUtilAPI getZipUtilAPI() {
        return ZIP;
    }

    public static ServerSettingsAPI getServerSettingsAPI() {
        return SERVER_SETTINGS;
    }

    public static EvaluatorAPI getEvaluatorAPI() {
        return EVALUATOR;
    }

    public static class PersistenceAPI {
        public Persistence getPersistence() {
            return Persistence.getInstance();
        }
    }
}
