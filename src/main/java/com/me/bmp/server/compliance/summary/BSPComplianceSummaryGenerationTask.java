/*
 * Removes the "BSP_COMPLIANCE" entry from the organisation map cache each time the scheduler runs
 * this task, then logs the removal at INFO level; the Properties passed in are not read.
 */
package com.me.bmp.server.compliance.summary;

import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.cache.MapCacheInterface;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BSPComplianceSummaryGenerationTask implements SchedulerExecutionInterface{
	
	private static final Logger LOGGER = Logger.getLogger("ComplianceEngineLogger");
	@Override
	public void executeTask(Properties props) {
		((MapCacheInterface)CacheAccess.getMapImpl().OrgCache.key("BSP_COMPLIANCE")).remove();
		LOGGER.log(Level.INFO, "Compliance cache has been removed on BMP Inventory scan");

	}

}
