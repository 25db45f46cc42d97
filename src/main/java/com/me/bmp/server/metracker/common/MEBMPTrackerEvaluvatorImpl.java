/*
 * Builds a Properties snapshot of per-module usage data for the tracker framework.
 * getTrackerProperties swaps in a fresh Properties object when the last one holds data, then
 * getPageVisitData fills it with one JSON string per module, read through the evaluator API. The
 * Properties field is shared between the two methods and is handed back to the caller as is.
 */
package com.me.bmp.server.metracker.common;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.onpremise.server.metrack.MEDMTracker;

import java.util.Properties;
import java.util.logging.Logger;

public class MEBMPTrackerEvaluvatorImpl implements
		MEDMTracker {
	
	/**
	 * Holds the result of the last run and is returned directly, so it is replaced rather than
	 * cleared before a new run.
	 */
	private Properties bspTrackerProperties = new Properties();
	private Logger logger = Logger.getLogger("BSPMETrackLog");
	private String sourceClass = "MEBMPTrackerEvaluvatorImpl";
	
	@Override
	public Properties getTrackerProperties() {		
		try {
			SyMLogger.info(logger, sourceClass, "getProperties", "BSP Evaluator implementation starts...");
			// A non-empty set from an earlier call is swapped for a new object, which leaves the
			// object an earlier caller received untouched.
			if(!bspTrackerProperties.isEmpty()){				
				bspTrackerProperties = new Properties();
			}
			getPageVisitData();
			SyMLogger.info(logger, sourceClass, "getProperties", "Details Summary : " + bspTrackerProperties);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,"BSPTrackerProperties", "Exception : ", e);
		}
		return bspTrackerProperties;
	}
	
	private void getPageVisitData() {
		bspTrackerProperties.setProperty("Manage_Module", ApiFactoryProvider.getEvaluatorAPI().getJSONFromFileForModule("Manage_Module").toString());
		bspTrackerProperties.setProperty("Agent_Module", ApiFactoryProvider.getEvaluatorAPI().getJSONFromFileForModule("Agent_Module").toString());
		bspTrackerProperties.setProperty("Admin_Module", ApiFactoryProvider.getEvaluatorAPI().getJSONFromFileForModule("Admin_Module").toString());
		bspTrackerProperties.setProperty("Compliance_Module", ApiFactoryProvider.getEvaluatorAPI().getJSONFromFileForModule("Compliance_Module").toString());
		bspTrackerProperties.setProperty("Insights_Module", ApiFactoryProvider.getEvaluatorAPI().getJSONFromFileForModule("Insights_Module").toString());
		bspTrackerProperties.setProperty("Policies_Module", ApiFactoryProvider.getEvaluatorAPI().getJSONFromFileForModule("Policies_Module").toString());
		bspTrackerProperties.setProperty("General_Module", ApiFactoryProvider.getEvaluatorAPI().getJSONFromFileForModule("General_Module").toString());
	}

}
