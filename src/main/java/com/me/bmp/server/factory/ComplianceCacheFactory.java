package com.me.bmp.server.factory;

public interface ComplianceCacheFactory {

    /**
     * True when compliance summaries are kept in the BSP_COMPLIANCE organisation cache, per login
     * and compliance profile.
     */
    public boolean getComplianceCacheInfo();
}
