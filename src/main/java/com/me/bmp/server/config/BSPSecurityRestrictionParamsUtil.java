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
 * The list values of security settings payloads, one BSPSecurityRestrictionParams row per value of
 * a policy: 1 sync disabled types, 2 certificate authorities exempt from certificate transparency,
 * 3 search provider encodings, 4 HSTS bypass hosts, 5 authentication schemes.
 */
public class BSPSecurityRestrictionParamsUtil {

    public static String[] getPolicyValuesAsArray(DataObject dataObject, int policyType) throws DataAccessException {
        List<String> values = getPolicyValues(dataObject, policyType);
        return values.toArray(new String[values.size()]);
    }

    public static JSONArray getPolicyValuesAsJSONArray(DataObject dataObject, int policyType) throws DataAccessException {
        return new JSONArray(getPolicyValues(dataObject, policyType));
    }

    private static List<String> getPolicyValues(DataObject dataObject, int policyType) throws DataAccessException {
        List<String> values = new ArrayList<String>();
        Iterator rows = dataObject.getRows("BSPSecurityRestrictionParams", new Criteria(Column.getColumn("BSPSecurityRestrictionParams", "POLICY_TYPE"), policyType, QueryConstants.EQUAL));
        while (rows.hasNext()) {
            values.add((String) ((Row) rows.next()).get("POLICY_VALUE"));
        }
        return values;
    }
}
