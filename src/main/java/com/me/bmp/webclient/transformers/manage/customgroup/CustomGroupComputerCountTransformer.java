/*
 * Renders the computer-count cell of a custom-group table. For the
 * AssociatedGroup.ASSOCIATEDGROUPCOUNT column it replaces the row's value with a count from a
 * database query over the group's members. That query is scoped by customer, by a BMPCriteria
 * filter and by the role-based query step. For other columns it keeps the cell's own value. Groups
 * of category 2 show NA instead of a number. The number or NA goes into a PAYLOAD JSON object
 * under COMPUTERCOUNT, and all exceptions are logged rather than thrown.
 */
package com.me.bmp.webclient.transformers.manage.customgroup;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.util.BMPCriteria;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CustomGroupComputerCountTransformer  extends RolecheckerTransformer{
    
    public Logger logger = Logger.getLogger("BMPConfigurationLogger");
    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object propsValue = tableContext.getPropertyValue();
            String columnalais = tableContext.getPropertyName();
            // Only this alias triggers a query for each rendered row, and the group id comes from
            // the row's Resource.RESOURCE_ID. Example: a query count of 5 sets both VALUE and
            // propsValue to 5, so the payload below carries 5.
            if(columnalais.equals("AssociatedGroup.ASSOCIATEDGROUPCOUNT")){
                Long customGroupId = (Long)tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
                Object value = getAssociatedGroupSubQuery(customGroupId);
                int memberCount = 0;
                // The helper returns 0 when no row comes back or the query fails, so a failed
                // count shows as 0 rather than an error.
                if(value!=null)
                {
                    memberCount = Integer.valueOf(value.toString());
                }
                columnProperties.put("VALUE", memberCount);
                propsValue = memberCount;
            }
            // GROUP_CATEGORY is read for every column. If that value is null, the unboxing throws
            // and the catch logs it, so no payload is set.
            int groupCat = ((Integer) tableContext
                                                   .getAssociatedPropertyValue("CustomGroup.GROUP_CATEGORY"))
                .intValue();
            // Category 2 groups get a payload even when the value is null.
            if(propsValue!=null || groupCat == 2)
            {
            JSONObject response= new JSONObject();
            if(groupCat == 2)
            {
                response.put("COMPUTERCOUNT", "NA");
                // NA replaces the trimmed text when the parent set one, otherwise the plain VALUE.
                if(columnProperties.containsKey("TRIMMED_VALUE"))
                {
                    columnProperties.put("TRIMMED_VALUE", "NA");
                }
                else
                {
                    columnProperties.put("VALUE", "NA");
                }
            }
            else
            {
            response.put("COMPUTERCOUNT", propsValue);
            }
                columnProperties.put("PAYLOAD", response);
            }

        }
        catch(Exception e){
            
            logger.log(Level.SEVERE, 
                               "Exception while render cell....", e);
        }
    }
    /**
     * Counts the member resources of the given group and of its mapped groups from
     * CustomGroupUtil.getAllMappedCGIds. Only members that join through ManagedResourceBsp and
     * ManagedComputer to a Resource of the current customer, and that pass
     * BMPCriteria.getDCEnabledCriteria, are counted. The inner joins drop members that are not
     * managed computers. The query passes through RBCAUtil.getRBCAQuery before it runs. An empty
     * result or any exception yields 0.
     */
    private int getAssociatedGroupSubQuery(Long groupId) {
        try {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
            Join managedResourceBSPJoin = new Join("CustomGroupMemberRel", "ManagedResourceBsp", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"MANAGED_RESOURCE_ID"}, Join.INNER_JOIN);
            Join managedcomputerJoin = new Join("ManagedResourceBsp", "ManagedComputer", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Join resourceJoin = new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            sQuery.addJoin(managedResourceBSPJoin);
            sQuery.addJoin(managedcomputerJoin);
            sQuery.addJoin(resourceJoin);
            // distinct() counts a member once even when it belongs to several of the mapped
            // groups.
            Column associatedGroupCountColumn = Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID").distinct().count();
            associatedGroupCountColumn.setColumnAlias("associatedgroupcount");

            Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID", "RESOURCE_ID");
            sQuery.addSelectColumn(associatedGroupCountColumn);

            Criteria resourceCustomerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
            List grpList = new ArrayList();
            grpList.add(groupId);
            // The IN list holds the ids returned for a one-element list containing groupId.
            Criteria resourceIDCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), CustomGroupUtil.getAllMappedCGIds(grpList).toArray(), QueryConstants.IN);
            sQuery.setCriteria(resourceIDCriteria.and(resourceCustomerCriteria.and(BMPCriteria.getDCEnabledCriteria())));
            RBCAUtil.getInstance().getRBCAQuery(sQuery);
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sQuery);
            if (!ds.next()) {
                return 0;
            }
            // The ungrouped aggregate yields one row, and its count is read through the alias set
            // above.
            return (Integer) ds.getValue("associatedgroupcount");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching customgroup membersPresent count....", e);
            return 0;
        }
    }
}
