package com.me.bmp.server.transform;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Lookups shared by the payload builders.
 */
public class PayloadHandlerUtils {

	private static PayloadHandlerUtils payloadHandlerUtils = null;

	public static PayloadHandlerUtils getInstance() {
		if (payloadHandlerUtils == null) {
			payloadHandlerUtils = new PayloadHandlerUtils();
		}
		return payloadHandlerUtils;
	}

	/**
	 * The SITE_ID of every ConfigSiteRel row of the DataObject linked to the given config data
	 * item, in row order. Only the rows already in the DataObject are read; an item with no linked
	 * site gives an empty list.
	 */
	public List<Long> getSiteUrls(DataObject dataObject, Long configDataItemId) throws DataAccessException {
		Iterator sitesItr = dataObject.getRows("ConfigSiteRel", new Criteria(Column.getColumn("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL));
		return DBUtil.getColumnValuesAsList(sitesItr, "SITE_ID");
	}
}
