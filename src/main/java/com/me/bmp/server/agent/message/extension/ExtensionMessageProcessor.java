package com.me.bmp.server.agent.message.extension;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.agent.message.MessageProcessor;
import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.devicemanagement.framework.server.util.DBUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtensionMessageProcessor extends MessageProcessor {
	/**
	 * Updates the stored installed-extension details for one resource from an enable or disable
	 * message. If no ResourceToExtensions row links the resource and the extension, the row below
	 * is null and the method throws NullPointerException.
	 */
	public void updateDisabledExtension(JSONObject message) throws ClassNotFoundException, InstantiationException, 
	JSONException, IllegalAccessException, Exception{
		BMPInvDataPopulator.getInstance().setCustomerID(message.getLong("RESOURCE_ID"));
	    JSONObject messageBody = message.getJSONObject("MessageData");
	    String remote_id=messageBody.getString("Id");
	    // The message's "Id" is matched against ExtensionDetails.ID to get the EXTENSION_ID.
	    Long extension_id = (Long)DBUtil.getValueFromDB("ExtensionDetails","ID",remote_id, "EXTENSION_ID");
	    Criteria extCrit =  new Criteria(new Column("ResourceToExtensions","EXTENSION_ID"),extension_id,0);
	    Criteria resCrit = new Criteria(new Column("ResourceToExtensions","MANAGED_RESOURCE_ID"),message.get("RESOURCE_ID"),0);
	    DataObject resToExtDO =DataAccess.get("ResourceToExtensions",resCrit.and(extCrit));
	    Row res_to_ext_row = resToExtDO.getFirstRow("ResourceToExtensions");
	    Criteria resToExtCriteria =  new Criteria(new Column("InstalledExtensionDetailsInResource","RES_TO_EXTN_ID"),res_to_ext_row.get("RES_TO_EXTN_ID"),0);
	    DataObject resToExtDetailsDO = DataAccess.get("InstalledExtensionDetailsInResource",resToExtCriteria);
	    // The populator receives the existing details row under "row". Its returned row replaces
	    // that row in the same DataObject before the update.
	    messageBody.put("row", resToExtDetailsDO.getFirstRow("InstalledExtensionDetailsInResource"));
	    // State becomes a boolean: "Enabled" gives true and "Disabled" gives false. The match is
	    // case-sensitive.
	    messageBody.put("State", messageBody.getString("State").contains("Enable"));
	    Row updatedRow = BMPInvDataPopulator.getInstance().populate("com.me.bmp.server.inv.util.ExtensionToResourceDetailsMapper", messageBody);
	    resToExtDetailsDO.updateRow(updatedRow);
	    DataAccess.update(resToExtDetailsDO);		
	}
}
