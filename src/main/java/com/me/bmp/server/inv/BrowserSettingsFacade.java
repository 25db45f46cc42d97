/*
 * Reads Chrome content and privacy restriction inventory for one device and one browser, and
 * returns it as JSON with numeric policy codes turned into words. getSettingsData checks the
 * device against the customer mapping. getSettings then builds an RBCA-processed query, loads it
 * through BSPUtil's persistence and converts the resulting DataObject to JSON. Each table's rows
 * are merged into a single object of text values, keyed the same way as the converted data.
 */
package com.me.bmp.server.inv;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.persistence.xml.DynamicValueHandlingException;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.server.util.BSPUtil;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserSettingsFacade {
	
	/**
	 * Output words for the Integer codes 0, 1 and 2 in getSettingsData.
	 */
	private static final String ENABLE = "enabled";
	private static final String DISABLE = "disabled";
	private static final String PROMPT ="prompt";

	/**
	 * Filters both restriction tables on the same device and browser ids and left-joins them on
	 * MANAGED_RESOURCE_ID; getSettingsData reads the result as keys that each map to an array of
	 * row objects.
	 */
	private JSONObject getSettings(Long resourceId, Long browserId) throws DataAccessException, JSONException, DynamicValueHandlingException
	{
		SelectQuery sq1 =new SelectQueryImpl(Table.getTable("InvChromeContentRestrict"));
		Criteria cr1 = new Criteria(Column.getColumn("InvChromePrivacyRestrict", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
		Criteria cr2 = new Criteria(Column.getColumn("InvChromeContentRestrict", "MANAGED_RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
		Criteria contentTableBrowserCriteria = new Criteria(Column.getColumn("InvChromeContentRestrict", "MANAGED_BROWSER_ID"), browserId, QueryConstants.EQUAL);
		Criteria privacyTableBrowserCriteria = new Criteria(Column.getColumn("InvChromePrivacyRestrict", "MANAGED_BROWSER_ID"), browserId, QueryConstants.EQUAL);
		sq1.setCriteria(cr1.and(cr2).and(contentTableBrowserCriteria).and(privacyTableBrowserCriteria));
		sq1.addJoin(new Join("InvChromeContentRestrict","InvChromePrivacyRestrict",new String[] {"MANAGED_RESOURCE_ID"},new String[] {"MANAGED_RESOURCE_ID"},Join.LEFT_JOIN));
		sq1.addJoin(new Join("InvChromeContentRestrict","ManagedResourceBsp",new String[] {"MANAGED_RESOURCE_ID"},new String[] {"MANAGED_RESOURCE_ID"},Join.LEFT_JOIN));
		sq1.addSelectColumn(Column.getColumn("InvChromeContentRestrict", "*"));
		sq1.addSelectColumn(Column.getColumn("InvChromePrivacyRestrict", "*"));
		RBCAUtil.getInstance().getRBCAQuery(sq1);
		
		DataObject existingZone = BSPUtil.getPersistence().get(sq1);
		return Do2JsonConverter.getJsonObject(existingZone);
		
	}
	public JSONObject getSettingsData(JSONObject message) throws Exception{
		// Both fields are required; getLong throws JSONException if either one is absent or not
		// numeric.
		Long resourceId = message.getLong("device_id");
		Long browserId = message.getLong("browser_id");
		BSPUtil.getInstance().validateDeviceCustomerMapping(Arrays.asList( resourceId ));
		JSONObject data=getSettings(resourceId, browserId);
		
		JSONObject resultData=new JSONObject();
		Iterator keys=data.keys();
		while(keys.hasNext())
		{
			String key=(String)keys.next();
			JSONArray value=data.getJSONArray(key);
			// All rows of one table go into this single object, so when two rows share a column,
			// the later row's value wins.
			JSONObject tmp = new JSONObject();
			for(int i=0;i<value.length();i++)
			{
				JSONObject tableVal=value.getJSONObject(i);
				Iterator rowkeys=tableVal.keys();
				while(rowkeys.hasNext())
				{
					String rowkey=(String)rowkeys.next();
					String result="";
					// The value is looked up by the lower-cased key, while the output keeps the
					// original key.
					Object finalvalue=tableVal.get(rowkey.toLowerCase());
					// Integers other than 0, 1 or 2 become an empty string. Any non-Integer value
					// is converted to a String.
					if(finalvalue instanceof Integer){
						if(((Integer)finalvalue).intValue() == 0){
							result = ENABLE;
						} else if( ((Integer)finalvalue).intValue() == 1) {
							result = DISABLE;
						} else if( ((Integer)finalvalue).intValue() == 2) {
							result = PROMPT;
						}
					}else{
						// Non-Integer values keep their text form, so a Boolean true becomes the
						// string true.
						result = String.valueOf(finalvalue);
					}
					tmp.put(rowkey,result);
				}
			}
			resultData.put(key,tmp);
		}
		return resultData;
	}

}
