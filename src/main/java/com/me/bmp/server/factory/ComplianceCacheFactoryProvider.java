package com.me.bmp.server.factory;

import com.me.bmp.server.compliance.ComplianceCacheHandler;

/**
 * Hands out the edition-specific choice of how compliance summaries are cached.
 */
public class ComplianceCacheFactoryProvider {

    private static ComplianceCacheFactory complianceCacheFactory = null;

    public static ComplianceCacheFactory getComplianceCacheFactory() {
        if (complianceCacheFactory == null) {
            complianceCacheFactory = new ComplianceCacheHandler();
        }
        return complianceCacheFactory;
    }
}
