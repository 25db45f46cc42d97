/*
 * Clears the API-key records tied to a servlet session when it ends. sessionDestroyed reads the
 * JSESSIONIDSSO attribute and looks up that session's API key through SessionAPIHandler. It then
 * deletes the session's row, and once no session still uses the key it drops the key's
 * BSPAPIKeyInfo row for the current user's client service.
 */
package com.me.bmp.server.session;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.me.bmp.server.authentication.APIAuthKeyHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.json.JSONObject;

public class BSPSessionListener implements HttpSessionListener
{

    public void sessionCreated(HttpSessionEvent se)
    {
    }

    public void sessionDestroyed(HttpSessionEvent se)
    {
        try
        {
            String sessionId = (String) se.getSession().getAttribute("JSESSIONIDSSO");
            if ((sessionId != null) && (!sessionId.isEmpty()))
            {
                // Read before the delete below, because that delete removes the very row this
                // lookup reads.
                String apikey = SessionAPIHandler.getInstance().getAPIKeyForSession(sessionId);
                JSONObject request = new JSONObject();
                request.put("api_key", apikey);
                request.put("session_id", sessionId);
                // Deleting first lets the check below see only other sessions; if reversed, the
                // key would always count as in use.
                SessionAPIHandler.getInstance().deleteAPIKeyForSession(sessionId);
                if (apikey != null && ( !SessionAPIHandler.getInstance().apiHasValidSessions(request) ))
                {
                    DeleteQuery dq = new DeleteQueryImpl("BSPAPIKeyInfo");
                    dq.setCriteria(new Criteria(new Column("BSPAPIKeyInfo", "API_KEY"), apikey, 0)
                            .and(new Criteria(new Column("BSPAPIKeyInfo", "SERVICE_ID"), APIAuthKeyHandler.getBSPClientServiceID(ApiFactoryProvider.getAuthUtilAccessAPI().getUserID()), 0)));
                    DataAccess.delete(dq);
                }
            }
        }
        catch (Exception e)
        {
            // Failures are logged, not rethrown, so session teardown goes on.
            Logger.getLogger("BMPClientAPILogger").log(Level.SEVERE, null, e);
        }
    }
}
