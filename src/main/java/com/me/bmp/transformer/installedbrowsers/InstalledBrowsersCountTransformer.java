/*
 * Replaces the rendered value of the Browsers.BROWSER_ID cell with a count from a query that joins
 * Browsers through BrowsersGroup and InstalledBrowsers to ResourceToBrowserRel, filtered on that
 * row's browser ID and grouped by browser name. renderCell lets the parent render first and then
 * overwrites VALUE. The connection and data set it opens are handed to closeConnection in a
 * finally block, so they are released on success and on failure. Cells of other columns keep
 * whatever the parent rendered.
 */
package com.me.bmp.transformer.installedbrowsers;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class InstalledBrowsersCountTransformer extends RolecheckerTransformer {
    private Logger logger = Logger.getLogger("BMPConfigurationLogger");

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        // The parent fills the rendered attributes first, so the VALUE put below overrides the
        // parent's value rather than being overwritten by it.
        super.renderCell(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String columnalais = tableContext.getPropertyName();
        // Only this column gets the count; a null property name would throw here before any query
        // runs.
        if (columnalais.equals("Browsers.BROWSER_ID")) {
            Connection conn = null;
            DataSet ds = null;
            try {
                Object browser_id = tableContext.getPropertyValue();

                SelectQuery query = new SelectQueryImpl(Table.getTable("Browsers"));
                Join browser_version_details = new Join("Browsers", "BrowsersGroup", new String[]{"BROWSER_ID"}, new String[]{"BROWSER_ID"}, 2);
                Join browser_details = new Join("BrowsersGroup", "InstalledBrowsers", new String[]{"BROWSER_GROUP_ID"}, new String[]{"BROWSER_GROUP_ID"}, 2);
                Join application_details = new Join("InstalledBrowsers", "ResourceToBrowserRel", new String[]{"APPLICATION_ID"}, new String[]{"APPLICATION_ID"}, 2);
                // The filter uses the cell's own value, so each row counts only its own browser.
                query.setCriteria(new Criteria(new Column("Browsers", "BROWSER_ID"), browser_id, 0));
                query.addJoin(browser_version_details);
                query.addJoin(browser_details);
                query.addJoin(application_details);
                Column browserName = new Column("Browsers", "BROWSER_NAME");
                query.addGroupByColumn(browserName);
                // Counts BROWSER_ID rows per BROWSER_NAME group over the joined tables; only the
                // first group read below is shown.
                Column browsercount = new Column("Browsers", "BROWSER_ID").count();
                browsercount.setColumnAlias("browserCount");
                query.addSelectColumn(browsercount);
                RelationalAPI relapi = RelationalAPI.getInstance();
                conn = relapi.getConnection();
                ds = relapi.executeQuery(query,conn);
                // No result row means nothing matched the joins, so 0 is shown instead of leaving
                // the parent's value.
                if(ds.next()) {
                    columnProperties.put("VALUE",ds.getValue("browserCount"));
                } else {
                    columnProperties.put("VALUE",0);
                }
            }catch(Exception e){
                // Any failure in building or running the query is rethrown as SyMException
                // carrying status code 500 and the original message.
                throw new SyMException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage(), null);
            }finally {
                closeConnection(conn,ds);
            }
        }
    }
    /**
     * Closes the data set before its connection; close failures are only logged, so they do not
     * replace the cell result or an exception already being thrown.
     */
    private void closeConnection(Connection conn, DataSet ds) {
        try {
            if (ds!=null) {
                ds.close();
            }
            if (conn!=null) {
                conn.close();
            }
        }
        catch (Exception ex) {
            this.logger.log(Level.WARNING, "Exception occoured in closeConnection....", ex);
        }
    }
}
