/*
 * Keeps the SessionAPIKey table, which pairs an HTTP session id with an API key, and answers
 * lookups over it and over BSPAPIKeyInfo. Pairs are added with addAPIKeyForSession and checked
 * with validateAPISessionKey or apiHasValidSessions. They are removed per session with
 * deleteAPIKeyForSession or all at once with emptyAllSessionAPIs. The session listener calls
 * getAPIKeyForSession, deleteAPIKeyForSession and apiHasValidSessions in that order. Every method
 * is a stateless database call on one lazily created shared instance.
 */
package com.me.bmp.server.session;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.authentication.APIAuthKeyHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionAPIHandler
{
    /**
     * The single instance handed out by getInstance; the class holds no other state.
     */
    private static SessionAPIHandler sp = null;

    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static SessionAPIHandler getInstance()
    {
        if (sp == null)
        {
            sp = new SessionAPIHandler();
        }
        return sp;
    }

    /**
     * Inserts the (api_key, session_id) pair only if that exact pair is not stored yet, so
     * repeated calls leave one row; the input object is returned unchanged. Example: two calls
     * with key K and session S write one row on the first call and only read it on the second.
     */
    public JSONObject addAPIKeyForSession(JSONObject jsonObject) throws JSONException, DataAccessException
    {

        String apikey = jsonObject.getString("api_key");
        String sessionId = jsonObject.getString("session_id");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SessionAPIKey"));
        sq.addSelectColumn(new Column(null, "*"));
        sq.setCriteria(new Criteria(new Column("SessionAPIKey", "APIKEY"), apikey, 0).and(new Criteria(new Column("SessionAPIKey", "SESSION_ID"), sessionId, 0)));
        DataObject dO = DataAccess.get(sq);
        Row sapiRow = new Row("SessionAPIKey");
        if (dO != null && ( !dO.isEmpty() ))
        {
            // An existing matching row is fetched but not modified or written back.
            sapiRow = dO.getRow("SessionAPIKey");
        }
        else
        {
            // DataAccess.get may give back no DataObject, so a fresh one is built to carry the new
            // row into update.
            if (dO == null)
            {
                dO = DataAccess.constructDataObject();
            }
            sapiRow.set("APIKEY", apikey);
            sapiRow.set("SESSION_ID", sessionId);
            dO.addRow(sapiRow);
            DataAccess.update(dO);
        }
        return jsonObject;
    }

    /**
     * True when at least one SessionAPIKey row still carries the given api_key, whatever its
     * session; only api_key is read from the JSON, and a missing api_key makes getString throw
     * JSONException.
     */
    public boolean apiHasValidSessions(JSONObject jsonObject) throws JSONException, DataAccessException, SyMException
    {
        String api_key = jsonObject.getString("api_key");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SessionAPIKey"));
        sq.addSelectColumn(new Column(null, "*"));
        sq.setCriteria(new Criteria(new Column("SessionAPIKey", "APIKEY"), api_key, 0));
        DataObject dO = DataAccess.get(sq);
        if (dO == null || dO.isEmpty())
        {
            return false;
        }
        else
        {
            return true;
        }

    }

    /**
     * True only when one row matches both the session id and the API key, so a key presented with
     * a different session fails.
     */
    public boolean validateAPISessionKey(JSONObject jsonObject) throws JSONException, SyMException, DataAccessException
    {
        String apikey = jsonObject.getString("api_key");
        String sessionId = jsonObject.getString("session_id");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SessionAPIKey"));
        sq.addSelectColumn(new Column(null, "*"));
        Criteria sessionCriteria = new Criteria(new Column("SessionAPIKey", "SESSION_ID"), sessionId, 0);
        Criteria apikeyCriteria = new Criteria(new Column("SessionAPIKey", "APIKEY"), apikey, 0);
        sq.setCriteria(sessionCriteria.and(apikeyCriteria));
        DataObject dO = DataAccess.get(sq);
        if (dO != null && ( !dO.isEmpty() ))
        {
            return true;
        }
        return false;

    }

    /**
     * Checks whether the key is stored under the BSP client service ID of a user: user_id from the
     * JSON if present, otherwise the current authenticated user.
     */
    public boolean isAPIKeyForSelfClient(JSONObject json) throws Exception
    {
        // optLong's default of -1 marks an absent user_id, so an explicit user_id of -1 also falls
        // back to the current user.
        Long userId = json.optLong("user_id", -1);

        if (userId == -1)
        {
            userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        }

        SelectQuery sq = new SelectQueryImpl(Table.getTable("BSPAPIKeyInfo"));
        sq.addSelectColumn(new Column(null, "*"));
        Criteria criteria = new Criteria(new Column("BSPAPIKeyInfo", "API_KEY"), json.getString("api_key"), 0);
        Column column = new Column("BSPAPIKeyInfo", "SERVICE_ID");
        APIAuthKeyHandler authKeyHandler = new APIAuthKeyHandler();
        sq.setCriteria(criteria.and(new Criteria(column, authKeyHandler.getBSPClientServiceID(userId), 0)));
        DataObject dO = DataAccess.get(sq);
        if (dO != null && ( !dO.isEmpty() ))
        {
            return true;
        }
        return false;
    }

    /**
     * Single-value lookup of APIKEY by SESSION_ID; the listener treats a null result as no key.
     */
    public String getAPIKeyForSession(String sessionId) throws Exception
    {
        return (String) DBUtil.getValueFromDB("SessionAPIKey", "SESSION_ID", sessionId, "APIKEY");
    }

    /**
     * Removes every SessionAPIKey row for the session, whatever key it holds.
     */
    public void deleteAPIKeyForSession(String sessionId) throws DataAccessException
    {

        DeleteQuery dq = new DeleteQueryImpl("SessionAPIKey");
        dq.setCriteria(new Criteria(new Column("SessionAPIKey", "SESSION_ID"), sessionId, 0));
        DataAccess.delete(dq);

    }

    /**
     * Clears all session-to-key pairs, then deletes the BSPAPIKeyInfo keys stored under the
     * service named BSP-SELF-CLIENT.
     */
    public void emptyAllSessionAPIs() throws Exception
    {

        // No criteria is set, so this delete covers the whole SessionAPIKey table.
        DeleteQuery dq = new DeleteQueryImpl("SessionAPIKey");
        DataAccess.delete(dq);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationService"));
        selectQuery.addSelectColumn(new Column("IntegrationService", "SERVICE_ID"));
        selectQuery.setCriteria(new Criteria(new Column("IntegrationService", "NAME"), "BSP-SELF-CLIENT", 0));
        DataObject dataObject = DataAccess.get(selectQuery);
        // -1 marks "service not found"; when no IntegrationService row has that name, the
        // BSPAPIKeyInfo delete is skipped.
        Long integ_service_id = -1L;
        if (dataObject != null && ( !dataObject.isEmpty() ))
        {
            // getRow yields a single row, so only one SERVICE_ID is used even if several rows
            // share the name.
            Row row = dataObject.getRow("IntegrationService");
            integ_service_id = (Long) row.get("SERVICE_ID");
        }
        if (integ_service_id != -1)
        {
            DeleteQuery dq1 = new DeleteQueryImpl("BSPAPIKeyInfo");
            dq1.setCriteria(new Criteria(new Column("BSPAPIKeyInfo", "SERVICE_ID"), integ_service_id, 0));
            DataAccess.delete(dq1);
        }
    }
}
