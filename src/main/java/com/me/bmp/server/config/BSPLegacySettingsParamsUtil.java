package com.me.bmp.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * The list values of legacy settings payloads, one BSPLegacySettingsParams row per value of a
 * policy (POLICY_TYPE 1: the legacy certificate authorities exempt from certificate transparency).
 */
public class BSPLegacySettingsParamsUtil {

    /**
     * Writes the values of the policy for the payload row's item into the DataObject. An existing
     * item (isAdded false) loses the values it had for that policy first.
     */
    public static void addOrUpdate(DataObject dataObject, Long configDataItemID, int policyType, JSONArray values, boolean isAdded, Row payloadRow) throws DataAccessException {
        Object itemID = payloadRow.get("CONFIG_DATA_ITEM_ID");
        if (!isAdded) {
            dataObject.deleteRows("BSPLegacySettingsParams", new Criteria(Column.getColumn("BSPLegacySettingsParams", "CONFIG_DATA_ITEM_ID"), itemID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("BSPLegacySettingsParams", "POLICY_TYPE"), policyType, QueryConstants.EQUAL)));
        }
        for (int i = 0; i < values.length(); i++) {
            Row paramRow = new Row("BSPLegacySettingsParams");
            paramRow.set("CONFIG_DATA_ITEM_ID", itemID);
            paramRow.set("POLICY_TYPE", policyType);
            paramRow.set("POLICY_VALUE", String.valueOf(values.get(i)));
            dataObject.addRow(paramRow);
        }
    }

    /** Copies the values of the policy onto the copied item. */
    public static void cloneConfigDO(DataObject configDOFromDB, Row clonedConfigDataItemRow, DataObject cloneConfigDO, int policyType) throws DataAccessException {
        Iterator rows = configDOFromDB.getRows("BSPLegacySettingsParams", new Criteria(Column.getColumn("BSPLegacySettingsParams", "POLICY_TYPE"), policyType, QueryConstants.EQUAL));
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Row clonedRow = new Row("BSPLegacySettingsParams");
            clonedRow.set("CONFIG_DATA_ITEM_ID", clonedConfigDataItemRow.get("CONFIG_DATA_ITEM_ID"));
            clonedRow.set("POLICY_TYPE", policyType);
            clonedRow.set("POLICY_VALUE", row.get("POLICY_VALUE"));
            cloneConfigDO.addRow(clonedRow);
        }
    }

    public static String[] getPolicyValuesAsArray(DataObject dataObject, int policyType) throws DataAccessException {
        List<String> values = getPolicyValues(dataObject, policyType);
        return values.toArray(new String[values.size()]);
    }

    public static JSONArray getPolicyValuesAsJSONArray(DataObject dataObject, int policyType) throws DataAccessException {
        return new JSONArray(getPolicyValues(dataObject, policyType));
    }

    private static List<String> getPolicyValues(DataObject dataObject, int policyType) throws DataAccessException {
        List<String> values = new ArrayList<String>();
        Iterator rows = dataObject.getRows("BSPLegacySettingsParams", new Criteria(Column.getColumn("BSPLegacySettingsParams", "POLICY_TYPE"), policyType, QueryConstants.EQUAL));
        while (rows.hasNext()) {
            values.add((String) ((Row) rows.next()).get("POLICY_VALUE"));
        }
        return values;
    }
}
