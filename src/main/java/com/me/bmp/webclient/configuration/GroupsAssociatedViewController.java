/*
 * Narrows the association views for profiles and extensions using the view name and request
 * parameters. Computer-association views filter on Profile.PROFILE_ID, an optional computer status
 * label, the managed-resource criteria and the current customer. Group-association views join
 * Profile onto RecentProfileForGroup, expose its trash flag and filter on profile, an optional
 * group status label and customer. Any other view gets no criteria here. RBCA processing and then
 * the superclass run on every view.
 */
package com.me.bmp.webclient.configuration;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.webclient.viewcontroller.BSPEmberTableController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import javax.servlet.http.HttpServletRequest;

public class GroupsAssociatedViewController extends BSPEmberTableController {
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		HttpServletRequest request = viewCtx.getRequest();
		String profileID = request.getParameter("PROFILE_ID");
		String group_status = request
				.getParameter("individual_profile_group_status");
		String computer_status = request
				.getParameter("individual_profile_computer_status");
		String viewName = viewCtx.getModel().getViewName();
		Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		Criteria customerIdCriteria = new Criteria(Column.getColumn("CustomerInfo","CUSTOMER_ID"),customerId,QueryConstants.EQUAL);

		// Because && binds tighter than ||, the BSPExtensioncomputerdistribute view enters this
		// branch even when PROFILE_ID is absent; only BSPProfilecomputerassociate needs it. The
		// same holds for groupsassociatedwithextension in the next branch.
		if (profileID != null && viewName.equalsIgnoreCase("BSPProfilecomputerassociate") ||
		viewName.equalsIgnoreCase("BSPExtensioncomputerdistribute")){
			Criteria cri = new Criteria(new Column("Profile", "PROFILE_ID"), profileID, QueryConstants.EQUAL);
			// A missing status or the value "all" (any case) adds no status filter.
			if (computer_status != null && !computer_status.equalsIgnoreCase("all")) {
				cri = cri.and(new Criteria(
						new Column("ConfigStatusDefn", "LABEL"),
						computer_status, QueryConstants.EQUAL));
			}
			// The managed-resource criteria are added only for computer views; the group branch
			// does not use them.
			Criteria cri4 = BMPCriteria.getManagedCriteria();
			cri = cri.and(cri4);
			cri=cri.and(customerIdCriteria);
			selectQuery.setCriteria(cri);
		} else if (profileID != null && viewName.equalsIgnoreCase("BSPGroupsassociatedwithprofile")
				|| viewName.equalsIgnoreCase("groupsassociatedwithextension")) {
			selectQuery.addJoin(new Join("RecentProfileForGroup","Profile",new String[] {"PROFILE_ID"},new String[] {"PROFILE_ID"},Join.INNER_JOIN));
			// The column alias "Profile.IS_MOVED_TO_TRASH" is the key the view reads this value
			// by.
			selectQuery.addSelectColumn(Column.getColumn("Profile",
					"IS_MOVED_TO_TRASH", "Profile.IS_MOVED_TO_TRASH"));
			Criteria cri = new Criteria(new Column("RecentProfileForGroup",
					"PROFILE_ID"), profileID, QueryConstants.EQUAL);
			if (group_status != null && !group_status.equalsIgnoreCase("all")) {
				cri = cri.and(new Criteria(
						new Column("ConfigStatusDefn", "LABEL"),
						group_status, QueryConstants.EQUAL));
			}
			cri=cri.and(customerIdCriteria);
			selectQuery.setCriteria(cri);
		}
		// This runs for every view, including one that matched neither branch, before the
		// superclass handles the query.
		RBCAUtil.getInstance().getRBCAQuery(selectQuery);
		super.setCriteria(selectQuery, viewCtx);
	}
}
