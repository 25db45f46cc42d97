/*
 * Renders the installed-plugin count for two column aliases. For
 * PluginVersionGroups.PLUGIN_VERSION_GROUP_ID it opens its own connection and runs a count query
 * over plugin installs in that version group on managed computers of the current customer. For
 * PluginDetails.INSTALLED_COUNT it copies the cell's value. Either way the count is stored as
 * VALUE and repeated in a PAYLOAD JSON object under plugin_count. Other aliases leave the cell as
 * the parent rendered it, and query failures propagate as a SyMException with status 500.
 */
package com.me.bmp.webclient.transformers.plugins;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.BMPCriteria;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.sql.Connection;
import java.util.HashMap;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class InstalledPluginsCountTransformer extends RolecheckerTransformer{
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception{
        super.renderCell(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String columnalais = tableContext.getPropertyName();
        if(columnalais.equals("PluginVersionGroups.PLUGIN_VERSION_GROUP_ID"))
        {
            // Both are declared outside the try so the finally block can close them whether the
            // query succeeds or fails. They may still be null there if the failure came first.
            Connection conn=null;
        DataSet ds=null;
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("PluginVersionGroups"));
            // The join chain links the version group to its plugins, their install relations, and
            // the ManagedComputer, ManagedResourceBsp and Resource rows of each install. Inner
            // joins drop installs that lack any of these rows.
            Join plugins_for_major_versions = new Join("PluginVersionGroups","PluginDetails",new String[]{"PLUGIN_VERSION_GROUP_ID"},new String[]{"PLUGIN_VERSION_GROUP_ID"},Join.INNER_JOIN);
            Join plugins_in_res = new Join("PluginDetails","ResourceToPluginRel",new String[]{"PLUGIN_ID"},new String[]{"INSTALLED_PLUGIN_ID"},Join.INNER_JOIN);
            Join managedcomputer_cri = new Join("ResourceToPluginRel","ManagedComputer",new String[]{"MANAGED_RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
            Join managedresource_cri = new Join("ManagedComputer","ManagedResourceBsp",new String[]{"RESOURCE_ID"},new String[]{"MANAGED_RESOURCE_ID"},Join.INNER_JOIN);
            query.addJoin(plugins_for_major_versions);
            query.addJoin(plugins_in_res);
            query.addJoin(managedcomputer_cri);
            query.addJoin(managedresource_cri);
            query.addJoin(new Join("ManagedResourceBsp","Resource",new String[]{"MANAGED_RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
            // The cell value is the version group id itself, so the filter matches on it.
            // BMPCriteria.getManagedCriteria then restricts the rows further.
            Criteria cr1 = new Criteria(new Column("PluginDetails","PLUGIN_VERSION_GROUP_ID"),tableContext.getPropertyValue(), QueryConstants.EQUAL);
            Criteria cr2 = BMPCriteria.getManagedCriteria();
            cr1 = cr1.and(cr2);
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // Both the resource and the plugin record must belong to the current customer.
            Criteria customerCri = new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerId,QueryConstants.EQUAL).and(
                    new Criteria(Column.getColumn("PluginDetails","CUSTOMER_ID"),customerId,QueryConstants.EQUAL));
            query.setCriteria(cr1.and(customerCri));
            // Without distinct, this counts each matching install row rather than each computer.
            Column pluginID = new Column("ResourceToPluginRel","MANAGED_RESOURCE_ID").count();
            pluginID.setColumnAlias("plugin_count");
            query.addSelectColumn(pluginID);
            RBCAUtil.getInstance().getRBCAQuery(query);
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query,conn);
            // If no row comes back, VALUE keeps whatever the parent set, and that value goes into
            // the payload.
            if(ds.next()) {
                columnProperties.put("VALUE", ds.getValue("plugin_count"));
            }
            JSONObject response = new JSONObject();
            response.put("plugin_count",columnProperties.get("VALUE"));
            columnProperties.put("PAYLOAD", response);
        } catch (Exception e) {

                // Only the caught exception's message is passed to SyMException, together with
                // status 500.
                throw new SyMException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage(), null);
            }
        finally
            {
                // Runs on success and failure alike, releasing the data set and connection opened
                // above.
                new BSPUtil().closeDataSetAndConnection(ds,conn);
            }
        }
        else if(columnalais.equals("PluginDetails.INSTALLED_COUNT")){
            // Here the count is already a column of the row, so no query is needed.
            columnProperties.put("VALUE", tableContext.getPropertyValue());
            JSONObject response = new JSONObject();
            response.put("plugin_count",columnProperties.get("VALUE"));
            columnProperties.put("PAYLOAD", response);
        }
    }
}
