// Stands in for the host's custom group helpers: the groups other technicians shared with a technician are the
// groups mapped to the technician's login in UserCustomGroupMapping.
package com.me.dc.customgroup.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomGroupCoreUtil {

    private static final Logger LOGGER = Logger.getLogger("CustomGroupLogger");

    /**
     * Criteria on CustomGroup.RESOURCE_ID for the customer's groups shared with the login (the current login when
     * null), or null when none is. With includeOwnGroups it also takes the groups the user (the login's user when
     * null) created or owns, which needs CustomGroupExtn in the query; with allCustomers the customer is not checked.
     */
    public static Criteria getTechnicianCGShareCriteria(Long customerId, Long loginId, Long userId, boolean includeOwnGroups, boolean allCustomers) {
        Long login = loginId != null ? loginId : ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        Criteria criteria = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("UserCustomGroupMapping"));
            sq.addJoin(new Join("UserCustomGroupMapping", "Resource", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"));
            sq.addSelectColumn(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID"));
            Criteria shared = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), login, 0);
            sq.setCriteria(allCustomers ? shared : shared.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0)));
            List groups = DBUtil.getColumnValuesAsList(DataAccess.get(sq).getRows("UserCustomGroupMapping"), "GROUP_RESOURCE_ID");
            if (!groups.isEmpty()) {
                criteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), groups.toArray(), 8);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the groups shared with login " + login, e);
        }
        if (includeOwnGroups) {
            Long user = userId != null ? userId : DMUserHandler.getUserID(login);
            Criteria own = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), user, 0)
                    .or(new Criteria(Column.getColumn("CustomGroupExtn", "OWNED_BY"), user, 0));
            criteria = criteria == null ? own : criteria.or(own);
        }
        return criteria;
    }
}
