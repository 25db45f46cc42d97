package com.me.bmp.server.compliance;

import com.me.bmp.server.factory.ComplianceCacheFactory;

/**
 * On-premise servers keep the category summaries in the organisation cache; the entries are
 * dropped by BSPComplianceSummaryGenerationTask after inventory scans.
 */
public class ComplianceCacheHandler implements ComplianceCacheFactory {

    @Override
    public boolean getComplianceCacheInfo() {
        return true;
    }
}
