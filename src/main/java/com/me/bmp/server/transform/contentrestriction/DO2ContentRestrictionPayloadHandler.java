/*
 * Builds one content restriction payload from the ContentRestriction rows of a DataObject. Rows
 * with WHITELISTED equal to 2 only register exclude sites. Every other row feeds filter data,
 * whitelist state and the all-conditions flag into the shared payload, then refreshes its content
 * and UUID from that row's group id.
 */
package com.me.bmp.server.transform.contentrestriction;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.contentrestriction.ContentRestrictionPayload;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Iterator;

import org.json.JSONException;

public class DO2ContentRestrictionPayloadHandler {
    
	public CommonPayload createPayload(DataObject DO) throws DataAccessException, JSONException,SyMException{
		Iterator iterator = DO.getRows("ContentRestriction");        
        ContentRestrictionPayload payload =  new ContentRestrictionPayload("3.0", "bmp.contentrestriction","Content Restriction payload for all browsers");
        Row row;
        
        while(iterator.hasNext()) {
            row = (Row) iterator.next();
            
            Long groupid             = (Long)      row.get("CONFIG_DATA_ITEM_ID");
            Integer whitelisted      = (Integer)   row.get("WHITELISTED");
            Boolean allconditionmatch= (Boolean)   row.get("ALL_CONDITION_MATCH");
            
            // The continue skips setPayloadContent and setPayloadUUID, so an exclude-sites row
            // never changes the content or the UUID.
            if (whitelisted != null && whitelisted == 2){
                payload.setExcludeSites(DO,groupid);
                continue;
            }
            
            if(groupid != null){
                payload.setFilterData(groupid,whitelisted,allconditionmatch);
            }
            
            if(whitelisted != null){
                payload.setWhiteListed(whitelisted);    
            }
            
            if(allconditionmatch != null){
                payload.setAllConditionMatch(allconditionmatch);    
            }
            
            // Runs after the setters above so the content reflects this row; setPayloadUUID is
            // then called even when groupid is null.
            payload.setPayloadContent();
            
            payload.setPayloadUUID(groupid);
            
        }
        // Returns null when the table is absent, even though the payload was constructed; an empty
        // but present table still returns the payload.
        if (DO.containsTable("ContentRestriction")){
            return payload;
        }
        
		return null;
	}
}
