/*
 * Manages per-user API keys stored in the BSPAPIKeyInfo table, keyed by the combination of user,
 * integration service and session. createAPIKey inserts a new random key for a combination that
 * has none, and getUserDetails later resolves a presented key back to its user, service and
 * session while checking its expiry time. regenerateAPIKey replaces the key and validity of an
 * existing row found by its API_KEY_ID. Results are JSON objects whose status_id is 100 on
 * success, 101 for an existing key, 102 for an unknown key or ID, 103 for an expired key and 104
 * for an invalid service. getServiceId looks up or creates the IntegrationService row that the
 * service IDs refer to.
 */
package com.me.bmp.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.authentication.IntegrationServiceUtil;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APIAuthKeyHandler {

    /**
     * Shared by every instance method to log failures that are swallowed and turned into null
     * results.
     */
    Logger logger = Logger.getLogger("BMPConfigurationLogger");
    
    public APIAuthKeyHandler() {
    }
    
    
    /**
     * Returns an authkey populated if an API Key is present in DB for the provided params, 
     * else returns a null value.
     * 
     * @param loginID
     * @param serviceID
     * @param sessionID
     * @return
     * @throws java.lang.Exception
     */
    public String getApiKeyForLoginID(Long loginID, Long serviceID, String sessionID) throws Exception {
        // The login ID is mapped to a user ID before the query; that lookup runs outside the try
        // block, so its exceptions propagate while query failures are only logged and give null.
        String authKey = null;
		SelectQuery sq = new SelectQueryImpl(Table.getTable("BSPAPIKeyInfo"));
		sq.addSelectColumn(new Column("BSPAPIKeyInfo", "*"));
		sq.setCriteria(new Criteria(new Column("BSPAPIKeyInfo", "USER_ID"), DMUserHandler.getUserID(loginID), 0)
											.and(new Criteria(new Column("BSPAPIKeyInfo", "SERVICE_ID"), serviceID, 0))
											.and(new Criteria(new Column("BSPAPIKeyInfo", "SESSION_ID"), sessionID, 0))
		);
		try {
			DataObject authKeyDo = BSPUtil.getPersistence().get(sq);
			if(authKeyDo!=null && !authKeyDo.isEmpty()){
				// If several rows match, only the first one's key is returned.
				Row authRow = authKeyDo.getFirstRow("BSPAPIKeyInfo");
				authKey = authRow.getString("API_KEY");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, null, ex);
		}
        
        return authKey;
    }
    
    /**
     * Returns the BSP-SELF-CLIENT service's ID from Integration Service table. If a service doesnt exist with this name
     * a row is created and the service_id is returned.
     * 
     * @param userID - loggedIn user ID
     * @return serviceID
     * @throws java.lang.Exception
     */
	public static Long getBSPClientServiceID(Long userID) throws Exception {
		return getServiceId(userID, "BSP-SELF-CLIENT");
	}
	
	/**
	 * Get-or-create: an existing row with this name wins. Otherwise a new active row (STATUS 1) is
	 * inserted and the SERVICE_ID the row holds after DataAccess.update is returned.
	 */
	public static Long getServiceId(Long userID, String service_name) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationService"));
		selectQuery.addSelectColumn(new Column("IntegrationService", "SERVICE_ID"));
		selectQuery.setCriteria(new Criteria(new Column("IntegrationService", "NAME"), service_name, 0));
		DataObject dataObject = DataAccess.get(selectQuery);
		if (dataObject != null && !dataObject.isEmpty()) {
			Row row = dataObject.getRow("IntegrationService");
			return (Long) row.get("SERVICE_ID");
		}
		Row row = new Row("IntegrationService");
		row.set("NAME", service_name);
		row.set("CREATED_BY", userID);
		row.set("MODIFIED_BY", userID);
		row.set("CREATION_TIME", System.currentTimeMillis());
		row.set("MODIFIED_TIME", System.currentTimeMillis());
		row.set("STATUS", 1);
		dataObject = DataAccess.constructDataObject();
		dataObject.addRow(row);
		DataAccess.update(dataObject);
		return (Long) row.get("SERVICE_ID");
	}
	
	public JSONObject createAPIKey(JSONObject properties) {
		try {
			JSONObject result = new JSONObject();
			// Values go through String.valueOf so either JSON numbers or numeric strings parse; a
			// missing key throws, which the catch below turns into a null result.
			Long userId = Long.valueOf(String.valueOf(properties.get("USER_ID")));
			Long createdBy = Long.valueOf(String.valueOf(properties.get("logged_in_user")));
			Long integServiceId = Long.valueOf(String.valueOf(properties.get("SERVICE_ID")));
			String sessionId = String.valueOf(properties.get("SESSION_ID"));
			// defaults to 180 days from now
			Long validity = optLongForUVH(properties, "VALIDITY", System.currentTimeMillis() + 15552000000L);
			// The service ID is checked before any lookup, so an unknown service gives status 104
			// even if a key row exists.
			if (!new IntegrationServiceUtil().isValidIntegrationServiceId(integServiceId)) {
				result.put("status", "failure");
				result.put("description", "Invalid integration service id");
				result.put("status_id", 104);
				return result;
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BSPAPIKeyInfo"));
			selectQuery.addSelectColumn(new Column("BSPAPIKeyInfo", "*"));
			Criteria criteria = new Criteria(Column.getColumn("BSPAPIKeyInfo", "USER_ID"), userId, 0)
					.and(new Criteria(Column.getColumn("BSPAPIKeyInfo", "SERVICE_ID"), integServiceId, 0))
						.and(new Criteria(Column.getColumn("BSPAPIKeyInfo", "SESSION_ID"), sessionId, 0));
			selectQuery.setCriteria(criteria);
			DataObject existingDO = DataAccess.get(selectQuery);
			// Only one key may exist per user, service and session; a second request for the same
			// combination gets status 101 instead of a new key.
			if (existingDO.isEmpty()) {
				Row row = new Row("BSPAPIKeyInfo");
				row.set("SERVICE_ID", integServiceId);
				row.set("API_KEY", generateAPIKey());
				row.set("USER_ID", userId);
				row.set("SESSION_ID", sessionId);
				row.set("CREATED_BY", createdBy);
				row.set("CREATION_TIME", System.currentTimeMillis());
				row.set("MODIFIED_BY", createdBy);
				row.set("MODIFIED_TIME", System.currentTimeMillis());
				row.set("VALIDITY", validity);
				DataObject apiKeyDO = DataAccess.constructDataObject();
				apiKeyDO.addRow(row);
				DataObject resultDO = DataAccess.update(apiKeyDO);
				result.put("status", "success");
				result.put("status_id", 100);
				// The API_KEY_ID is read from the DataObject returned by the update rather than
				// from the local row.
				Long apiKeyId = Long.valueOf(String.valueOf(resultDO.getFirstRow("BSPAPIKeyInfo").get("API_KEY_ID")));
				result.put("API_KEY", resultDO.getFirstRow("BSPAPIKeyInfo").get("API_KEY"));
				result.put("API_KEY_ID", String.valueOf(apiKeyId));
			} else {
				result.put("status", "failure");
				result.put("description", "Key already exists for the provided data");
				result.put("status_id", 101);
			}
			return result;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred in createAPIKey()...", e);
		}
		return null;
	}
	
	/**
	 * Returns the key's value parsed as a long, or the given default when the key is absent, or 0
	 * when the default is null. A present but non-numeric value throws NumberFormatException,
	 * which createAPIKey and regenerateAPIKey catch and return null for.
	 */
	private Long optLongForUVH(JSONObject jsonObject,String key,Long valueIfNotPresent){
		return valueIfNotPresent!=null ? Long.parseLong(jsonObject.optString(key, String.valueOf(valueIfNotPresent))) : Long.parseLong(jsonObject.optString(key, "0"));
	}
	
	private String generateAPIKey(){
		return UUID.randomUUID().toString();
	}

	/**
	 * Unlike the other key methods, query exceptions are not caught here and reach the caller.
	 */
	public JSONObject getUserDetails(JSONObject properties) throws Exception {
		JSONObject result = new JSONObject();
		String apiKey = String.valueOf(properties.get("API_KEY"));
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BSPAPIKeyInfo"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("BSPAPIKeyInfo", "API_KEY"), apiKey, 0));
		selectQuery.addSelectColumn(Column.getColumn("BSPAPIKeyInfo", "SERVICE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("BSPAPIKeyInfo", "VALIDITY"));
		selectQuery.addSelectColumn(Column.getColumn("BSPAPIKeyInfo", "USER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("BSPAPIKeyInfo", "SESSION_ID"));
		selectQuery.addSelectColumn(Column.getColumn("BSPAPIKeyInfo", "API_KEY_ID"));
		DataObject apiKeyDO = SyMUtil.getPersistence().get(selectQuery);
		// An empty result means no row holds this key string, reported as status 102.
		if (!apiKeyDO.isEmpty()) {
			Row row = apiKeyDO.getFirstRow("BSPAPIKeyInfo");
			Long validity = Long.valueOf(String.valueOf(row.get("VALIDITY")));
			// A key whose validity equals the current time already counts as expired. For example,
			// with validity 5000 and a current time of 5000 the result is status 103.
			if (validity > System.currentTimeMillis()) {
				result.put("SERVICE_ID", row.get("SERVICE_ID"));
				result.put("USER_ID", row.get("USER_ID"));
				result.put("SESSION_ID", row.get("SESSION_ID"));
				result.put("API_KEY_ID", String.valueOf(row.get("API_KEY_ID")));
				result.put("status", "success");
				result.put("status_id", 100);
			} else {
				result.put("status", "failure");
				result.put("status_id", 103);
				result.put("description", "API Key has expired, Please generate a new Key");
			}
		} else {
			result.put("status", "failure");
			result.put("status_id", 102);
			result.put("description", "Unknown api key");
		}
		return result;
	}

	public JSONObject regenerateAPIKey(JSONObject properties) {
		try {
			JSONObject result = new JSONObject();
			Long apiKeyId = Long.valueOf(String.valueOf(properties.get("API_KEY_ID")));
			// An ID of 0 is rejected without touching the database; a missing API_KEY_ID throws
			// and ends in a null result instead.
			if (apiKeyId == 0) {
				result.put("status", "failure");
				result.put("description", "Unknown ID");
				result.put("status_id", 102);
				return result;
			} else {
				DataObject existingDO = DataAccess.get("BSPAPIKeyInfo", new Criteria(Column.getColumn("BSPAPIKeyInfo", "API_KEY_ID"), apiKeyId, 0));
				if (existingDO.isEmpty()) {
					result.put("status", "failure");
					result.put("description", "Unknown ID");
					result.put("status_id", 102);
					return result;
				} else {
					Row row = existingDO.getFirstRow("BSPAPIKeyInfo");
					Long modifiedBy = Long.valueOf(String.valueOf(properties.get("logged_in_user")));
					// defaults to 180 days from now
					Long validity = optLongForUVH(properties, "VALIDITY", System.currentTimeMillis() + 15552000000L);
					// USER_ID, SERVICE_ID and SESSION_ID stay untouched, so the row keeps its
					// combination while only the key string, its modifier and its expiry change.
					row.set("API_KEY", generateAPIKey());
					row.set("MODIFIED_BY", modifiedBy);
					row.set("MODIFIED_TIME", System.currentTimeMillis());
					row.set("VALIDITY", validity);
					// The modified row must be marked updated in the DataObject before
					// DataAccess.update, or the new key and validity would not be written.
					existingDO.updateRow(row);
					DataObject resultDO = DataAccess.update(existingDO);
					result.put("status", "success");
					result.put("status_id", 100);
					result.put("API_KEY", resultDO.getFirstRow("BSPAPIKeyInfo").get("API_KEY"));
					result.put("API_KEY_ID", resultDO.getFirstRow("BSPAPIKeyInfo").get("API_KEY_ID"));
				}
			}
			return result;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred in regenerateAPIKey()", e);
		}
		return null;
	}
}
