/*
 * Builds a per-zone summary of Internet Explorer security settings for one device. getZoneData
 * loads map.prop into the map field and calls getZoneDO. getZoneDO looks up the device's user for
 * the current customer and joins six IE zone tables on user and zone. The rows are then reshaped:
 * for each table, every column known to IEZoneReverseMapper becomes a localized setting name
 * mapped to an array indexed by zone. Numeric codes become enabled, prompt or disabled.
 */
package com.me.bmp.server.inv.iezones;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.persistence.xml.DynamicValueHandlingException;
import com.me.bmp.server.inv.util.IEZoneReverseMapper;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneFacade {

	/**
	 * Instance state kept between calls: each call to zoneDetailsRetreiver loads into the same
	 * prop and map, overwriting keys that already exist.
	 */
	Properties prop = new Properties();
	Map<String, String> map = new HashMap<String, String>();
	IEZoneReverseMapper zp = new IEZoneReverseMapper();
	/**
	 * Maps upper-case column names to I18N message keys; getZoneData drops any column that has no
	 * entry here.
	 */
	HashMap rowmapper = zp.getMapper();
	String enable = "enabled";
	String disable= "disabled";
	String prompt = "prompt";
	
	/**
	 * Reads server.home/conf/map.prop. Errors on opening, reading or closing are swallowed, which
	 * leaves map with whatever it held before, or empty on a first call. Returns the field itself,
	 * not a copy.
	 */
	public HashMap zoneDetailsRetreiver() {
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(System.getProperty("server.home") + File.separator + "conf" + File.separator + "map.prop");
			prop.load(inputStream);
		} catch (Exception e) {
			
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex) {

				}
			}
		}
		for (Map.Entry<Object, Object> entry : prop.entrySet()) {
			map.put((String) entry.getKey(), (String) entry.getValue());
		}
		return (HashMap) map;
	}
	
	/**
	 * device_id is required and zone is optional; -1 means all zones for the user.
	 */
	public JSONObject getZoneData(JSONObject message) throws JSONException, DataAccessException, DynamicValueHandlingException, Exception {
		
		Long resourceId = message.getLong("device_id");
		Long zoneId = message.optLong("zone", -1l);
		
		// The return value is discarded; the call only fills the prop and map fields.
		zoneDetailsRetreiver();
	
		JSONObject data = getZoneDO(resourceId, zoneId);
		JSONObject resultData = new JSONObject();
		Iterator keys = data.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			JSONArray value = data.getJSONArray(key);

		JSONObject tmp = new JSONObject();

		for (int i = 0; i < value.length(); i++) {
			JSONObject tableVal = value.getJSONObject(i);
			Iterator rowkeys = tableVal.keys();
			// Array slot for this row. With all zones it is zone_id read as a string, so zone_id
			// "3" goes to index 2. With a single zone there is one row, and it goes to index 0.
			int k=zoneId == -1l ? Integer.parseInt((String)tableVal.get("zone_id")) : 1;
			while (rowkeys.hasNext()) {
				String rowkey = (String) rowkeys.next();
				rowkey = rowkey.toUpperCase();
				// The key is upper-cased for the mapper lookup but lower-cased to read the row, so
				// row keys are expected in lower case.
				String properkey = (String) rowmapper.get(rowkey);
				if (properkey != null) {
					String finalvalue = (String)tableVal.get(rowkey.toLowerCase());
					JSONArray zonevalues = tmp.optJSONArray(I18N.getMsg(properkey, new Object[0]));
					if(zonevalues == null)
						zonevalues = new JSONArray();
					
					// The checks run in this order on substrings, so "0" wins: "10" becomes
					// enabled. A value containing none of 0, 1 or 3 is kept as is.
					if (finalvalue.contains("0"))
						finalvalue = enable;
					else if (finalvalue.contains("1"))
						finalvalue = prompt;
					else if (finalvalue.contains("3"))
						finalvalue = disable;
					
					zonevalues.put(k-1, finalvalue);
					tmp.put(I18N.getMsg(properkey, new Object[0]), zonevalues);
					}
				}
			}
			// Each table name maps to its own tmp object of setting name to per-zone array.
			resultData.put(key, tmp);
		}
		Iterator keysInResult =  resultData.keys();
		while(keysInResult.hasNext()){
			String keyInRes = (String) keysInResult.next();
			JSONUtil.removeAndUpdateJSONArrayToValueInJSON(resultData.getJSONObject(keyInRes));
		}
		
		return resultData;
	}
	
	/**
	 * Returns an empty JSONObject on any exception, including when no user row matches.
	 * getZoneData then returns an empty result.
	 */
	public JSONObject getZoneDO(Long resourceId, Long zoneId) throws JSONException, DataAccessException, DynamicValueHandlingException {

		SelectQuery sq = new SelectQueryImpl(Table.getTable("UsersInComputer"));
		sq.addJoin(new Join("UsersInComputer", "ManagedResourceBsp",new String[] { "MANAGED_RESOURCE_ID" },new String[] { "MANAGED_RESOURCE_ID" }, 1));
		sq.addJoin(new Join("ManagedResourceBsp", "Resource",new String[] { "MANAGED_RESOURCE_ID" },new String[] { "RESOURCE_ID" }, 1));
		// RBCAUtil adjusts the user query before the resource and customer criteria are set.
		RBCAUtil.getInstance().getRBCAQuery(sq);
		Criteria cr = new Criteria(Column.getColumn("UsersInComputer", "MANAGED_RESOURCE_ID"), resourceId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));

		sq.setCriteria(cr);
		sq.addSelectColumn(Column.getColumn("UsersInComputer", "*"));
		try {
			
			DataObject existing = BSPUtil.getPersistence().get(sq);
			// If several users match, only the first COMPUTER_USER_ID is used.
			Long userId = (Long) existing.getFirstValue("UsersInComputer","COMPUTER_USER_ID");
			
			SelectQuery sq1 = new SelectQueryImpl(Table.getTable("IEActiveXZone"));
			Criteria cr1= new Criteria(Column.getColumn("IEActiveXZone", "COMPUTER_USER_ID"),userId ,QueryConstants.EQUAL);
			
    		// Adding zone id criteria, if user passes the zone id
    		if (zoneId !=-1l) {
    			Criteria cr2 = new Criteria(Column.getColumn("IEActiveXZone", "ZONE_ID"),zoneId ,QueryConstants.EQUAL);
    			sq1.setCriteria(cr1.and(cr2));
    		}
    		else
    			sq1.setCriteria(cr1);
			
			// Every join matches both COMPUTER_USER_ID and ZONE_ID, so the six tables line up row
			// by row for the same user and zone.
			sq1.addJoin(new Join("IEActiveXZone", "IEMiscellaneousZone",new String[] { "COMPUTER_USER_ID", "ZONE_ID" },
					new String[] { "COMPUTER_USER_ID", "ZONE_ID" }, 1));
			sq1.addJoin(new Join("IEMiscellaneousZone", "IEDownloadsZone",new String[] { "COMPUTER_USER_ID", "ZONE_ID" },
					new String[] { "COMPUTER_USER_ID", "ZONE_ID" }, 1));
			sq1.addJoin(new Join("IEDownloadsZone", "IEUserAuthenticationZone",new String[] { "COMPUTER_USER_ID", "ZONE_ID" },
					new String[] { "COMPUTER_USER_ID", "ZONE_ID" }, 1));
			sq1.addJoin(new Join("IEUserAuthenticationZone", "IEScriptingZone",new String[] { "COMPUTER_USER_ID", "ZONE_ID" },
					new String[] { "COMPUTER_USER_ID", "ZONE_ID" }, 1));
			sq1.addJoin(new Join("IEScriptingZone", "IEDotNETFrameworkZone",new String[] { "COMPUTER_USER_ID", "ZONE_ID" },
					new String[] { "COMPUTER_USER_ID", "ZONE_ID" }, 1));

			sq1.addSelectColumn(Column.getColumn("IEActiveXZone", "*"));
			sq1.addSelectColumn(Column.getColumn("IEMiscellaneousZone", "*"));
			sq1.addSelectColumn(Column.getColumn("IEDownloadsZone", "*"));
			sq1.addSelectColumn(Column.getColumn("IEUserAuthenticationZone", "*"));
			sq1.addSelectColumn(Column.getColumn("IEScriptingZone", "*"));
			sq1.addSelectColumn(Column.getColumn("IEDotNETFrameworkZone", "*"));
			
			DataObject existingZone = BSPUtil.getPersistence().get(sq1);
			// getZoneData reads each key of this JSON as a table name holding an array of row
			// objects.
			return Do2JsonConverter.getJsonObject(existingZone);
		} catch (Exception ex) {

			return new JSONObject();
		}

	}
}
