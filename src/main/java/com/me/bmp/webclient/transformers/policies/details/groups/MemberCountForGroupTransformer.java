/*
 * Fills a group's member-count cell with a database count, or "NA" for category 2 groups. For the
 * RESOURCE_ID column it builds a query that joins managed computers to their group memberships. It
 * restricts the groups to every id mapped from the row's group and counts distinct member ids. The
 * query is run on its own connection, and closeConnection releases that connection and its dataset
 * afterwards.
 */
package com.me.bmp.webclient.transformers.policies.details.groups;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.util.BMPCriteria;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class MemberCountForGroupTransformer extends RolecheckerTransformer {
    private Logger logger = Logger.getLogger("BMPConfigurationLogger");

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String columnalais = tableContext.getPropertyName();
        // Rows of category 2 get VALUE "NA" and skip the query entirely.
        int groupCat = (Integer) tableContext.getAssociatedPropertyValue("CustomGroup.GROUP_CATEGORY");
        if (groupCat == 2) {
            columnProperties.put("VALUE", "NA");
        } else {
            // Only the RESOURCE_ID column is computed here. Other columns keep what the parent
            // rendering produced.
            if (columnalais.equals("CustomGroup.RESOURCE_ID")) {
                Connection conn = null;
                DataSet ds = null;
                try {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
                    query.addJoin(new Join("ManagedComputer", "ManagedResourceBsp", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_RESOURCE_ID"}, 2));
                    // This join starts from CustomGroupMemberRel, so it is added only after that
                    // table has been joined in.
                    Join Resource = new Join("CustomGroupMemberRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1);
                    query.addJoin(new Join("ManagedResourceBsp", "CustomGroupMemberRel", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, 2));
                    query.addJoin(Resource);
                    // The group ids come from CustomGroupUtil.getAllMappedCGIds applied to the
                    // cell's value, and they are combined with BMPCriteria.getManagedCriteria.
                    query.setCriteria(new Criteria(new Column("Resource", "RESOURCE_ID"), CustomGroupUtil.getAllMappedCGIds(tableContext.getPropertyValue()), 8).and(BMPCriteria.getManagedCriteria()));
                    // The count is distinct, so a computer that belongs to two of the mapped
                    // groups adds 1, not 2.
                    Column computerID = new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID").distinct().count();
                    computerID.setColumnAlias("computer_count");
                    query.addSelectColumn(computerID);
                    RelationalAPI relapi = RelationalAPI.getInstance();
                    conn = relapi.getConnection();
                    // The query goes through RBCAUtil before it is executed, so whatever that call
                    // does to it applies to the count.
                    RBCAUtil.getInstance().getRBCAQuery(query);
                    ds = relapi.executeQuery(query, conn);
                    // The aggregate yields at most one row. If there is none, VALUE is left as
                    // rendered by the parent.
                    if (ds.next()) {
                        columnProperties.put("VALUE", ds.getValue("computer_count"));
                    }
                } catch (Exception e) {
                    // Any failure is rethrown as a SyMException with status 500 and the original
                    // message.
                    throw new SyMException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage(), null);
                } finally {
                    // Runs on both success and failure, so the connection is released either way.
                    closeConnection(conn, ds);
                }
            }
        }
    }

    /**
     * Closes the dataset before its connection. Errors while closing are only logged as warnings,
     * so they never replace the query's result or its exception.
     */
    private void closeConnection(Connection conn, DataSet ds) {
        try {
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occoured in closeConnection....", ex);
        }
    }
}
