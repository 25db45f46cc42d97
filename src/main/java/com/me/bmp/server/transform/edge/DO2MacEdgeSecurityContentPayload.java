package com.me.bmp.server.transform.edge;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.dd.plist.NSDictionary;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.transform.PayloadHandlerUtils;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mac counterpart of DO2EdgeSecurityContentPayload. It maps EdgeSecurityRestriction rows onto one
 * com.microsoft.Edge payload under the Edge policy names, with typed values: flags become booleans
 * where only 1 means true. The legacy Edge settings (compatibility list, extensions, about:flags)
 * and the Windows updater channels have no Mac policy and are not written.
 */
public class DO2MacEdgeSecurityContentPayload {

	/**
	 * Column and policy key of the on/off settings only Edge has. PayloadHandlerUtils.putSecurityPolicies
	 * writes the shared ones.
	 */
	private static final String[][] FLAG_POLICIES = {
		{"CLEAR_BROWSING_DATA_ON_EXIT", "ClearBrowsingDataOnExit"}, {"ALLOW_DONOT_TRACK", "MetricsReportingEnabled"},
		{"ALLOW_PASSWORD_MANAGER", "PasswordManagerEnabled"}, {"ALLOW_SMART_SCREEN", "SmartScreenEnabled"},
		{"PREVENT_SMART_SCREEN_PROMPT_OVERRIDE", "PreventSmartScreenPromptOverride"},
		{"PREVENT_SMART_SCREEN_PROMPT_OVERRIDE_FOR_FILES", "PreventSmartScreenPromptOverrideForFiles"},
		{"ALWAYS_AUTHORIZE_PLUGINS", "AlwaysAuthorizePlugins"},
		{"SMART_SCREEN_FOR_TRUSTED_DOWNLOADS_ENABLED", "SmartScreenForTrustedDownloadsEnabled"},
		{"SHOW_MICROSOFT_REWARDS", "ShowMicrosoftRewards"}, {"SMART_SCREEN_PUA_ENABLED", "SmartScreenPuaEnabled"},
		{"EDGE_SHOPPING_ASSISTANT_ENABLED", "EdgeShoppingAssistantEnabled"},
		{"WALLET_DONATION_ENABLED", "WalletDonationEnabled"},
		{"SHOW_RECOMMENDATIONS_ENABLED", "ShowRecommendationsEnabled"}, {"STARTUP_BOOST_ENABLED", "StartupBoostEnabled"}};

	/**
	 * Null and -1 leave a policy unset. Each row builds a fresh payload, so with several rows the
	 * last one wins. Exceptions are logged at WARNING and the payload built so far is returned.
	 */
	public IOSPayload[] createPayload(DataObject dataObject) {
		IOSPayload payload = null;
		try {
			Iterator itr = dataObject.getRows("EdgeSecurityRestriction");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				payload = new IOSPayload(1, "com.microsoft.Edge", "MDM", "EdgeSecurity Restriction Policy", "Edge Security");
				NSDictionary dict = payload.getPayloadDict();

				PayloadHandlerUtils.getInstance().putPolicies(dict, row, FLAG_POLICIES, new String[0][]);
				// 0 (On) becomes availability 1 (allowed) and 1 (Off) becomes 2 (not allowed).
				Integer devtools = (Integer) row.get("ALLOW_DEVELOPER_TOOLS");
				if (devtools != null && devtools != -1) {
					dict.put("DeveloperToolsAvailability", devtools == 0 ? 1 : devtools == 1 ? 2 : devtools);
				}
				// Stored as 0 off, 1 on; Edge counts 0 as available and 1 as disabled.
				Integer inprivate = (Integer) row.get("ALLOW_IN_PRIVATE");
				if (inprivate != null && inprivate != -1) {
					dict.put("InPrivateModeAvailability", inprivate == 1 ? 0 : 1);
				}
				PayloadHandlerUtils.getInstance().putSecurityPolicies(dict, row, dataObject);
				// As on Windows, 1 becomes 2 (always upgrade); other values pass through.
				Integer httpsOnlyMode = (Integer) row.get("HTTPS_ONLY_MODE");
				if (httpsOnlyMode != null && httpsOnlyMode != -1) {
					dict.put("AutomaticHttpsDefault", httpsOnlyMode == 1 ? 2 : httpsOnlyMode);
				}
			}
		} catch (Exception exp) {
			Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacEdgeSecurityContentPayload", exp);
		}
		return payload == null ? null : payload.getPayloadArray();
	}
}
