package com.me.bmp.server.addons;

import com.me.bmp.server.compliance.profile.ComplianceProfileHandler;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Run once for a customer without compliance (at the add-on's installation, or when the hosted
 * edition enables the add-on for a customer): creates the customer's
 * default, STIG and CIS compliance profiles as the given user, then records enable_compliance_bsp
 * for the customer so it is done once.
 */
public class BSPEnableAsyncTask implements SchedulerExecutionInterface {

	private static Logger logger = Logger.getLogger("BMPConfigurationLogger");

	public void executeTask(Properties props) {
		Long customerId = (Long) props.get("customerId");
		Long userId = (Long) props.get("userId");
		try {
			JSONObject json = new JSONObject();
			json.put("CUSTOMER_ID", customerId);
			json.put("CREATED_BY", userId);
			ComplianceProfileHandler handler = new ComplianceProfileHandler();
			handler.populateDefaultComplianceProfile(json);
			handler.populateStigComplianceProfile(json);
			handler.populateCisComplianceProfile(json);
			BSPUtil.addOrUpadteBSPParamsToCustRel("enable_compliance_bsp", "true", customerId);
			logger.log(Level.INFO, "Compliance profiles created for customer {0}", customerId);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while creating the compliance profiles of customer " + customerId, ex);
		}
	}
}
