/*
 * Builds the query for a table of web domains, with one row per domain. Each row holds visits
 * summed over all managed resources, the latest visit time and the number of downloads referred by
 * that domain. setCriteria totals ResourceToWebDomains per domain in a derived table aliased
 * "webquery" and attaches a per-domain download count from a second derived table aliased
 * "subquery". It limits the rows to the current customer and joins them to WebDomains by domain
 * id, and no request parameter narrows them. setSortColumn selects the domain name and id plus the
 * "webquery" values, which resolve only once that join is in the query.
 */
package com.me.bmp.webclient.inv.webdomains;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.webclient.viewcontroller.BSPEmberTableController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.ArrayList;
import java.util.List;

public class BSPNetworkViewController extends BSPEmberTableController {

	/**
	 * Along with the domain name, selects WEB_DOMAIN_ID as domain_id and exposes the inner
	 * DOWNLOAD_COUNT under the alias FILE_ACTIVITY, then defers to the base implementation.
	 */
	@Override
	public void setSortColumn(SelectQuery selectQuery, ViewContext viewCtx) throws Exception {
		Column domainname = new Column("WebDomains", "WEB_DOMAIN_NAME");
		domainname.setColumnAlias("domain_name");
		domainname.setDataType("NCHAR");
		selectQuery.addSelectColumn(domainname);
		Column noofvisit = new Column("webquery", "NO_OF_VISITS");
		noofvisit.setDataType("INTEGER");
		noofvisit.setColumnAlias("NO_OF_VISITS");
		selectQuery.addSelectColumn(noofvisit);
		Column lastvisit = new Column("webquery", "LAST_VISIT");
		lastvisit.setDataType("BIGINT");
		lastvisit.setColumnAlias("LAST_VISIT");
		selectQuery.addSelectColumn(lastvisit);
		Column downloadcount = new Column("webquery", "DOWNLOAD_COUNT");
		downloadcount.setDataType("BIGINT");
		downloadcount.setColumnAlias("FILE_ACTIVITY");
		selectQuery.addSelectColumn(downloadcount);
		Column domainid = new Column("WebDomains", "WEB_DOMAIN_ID");
		domainid.setDataType("BIGINT");
		domainid.setColumnAlias("domain_id");
		selectQuery.addSelectColumn(domainid);

		super.setSortColumn(selectQuery, viewCtx);
	}

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {

		SelectQuery webQuery = new SelectQueryImpl(Table.getTable("WebDomains"));
		webQuery.addJoin(new Join("WebDomains", "WebDomainDetails", new String[] { "WEB_DOMAIN_ID" },
				new String[] { "WEB_DOMAIN_ID" }, 2));
		// Detail rows link by comparing WEB_DOMAIN_DETAILS_ID with
		// ResourceToWebDomains.WEB_DOMAIN_ID.
		webQuery.addJoin(new Join("WebDomainDetails", "ResourceToWebDomains",
				new String[] { "WEB_DOMAIN_DETAILS_ID" }, new String[] { "WEB_DOMAIN_ID" }, 2));
		webQuery.addJoin(new Join("ResourceToWebDomains", "ManagedResourceBsp",
				new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "MANAGED_RESOURCE_ID" }, 2));

		// To get download counts for domains
		SelectQuery sQuery = new SelectQueryImpl(Table.getTable("WebDomainDetails"));
        // Used only for the customer filter placed on webQuery further down.
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		sQuery.addJoin(new Join("WebDomainDetails", "DownloadsInfo", new String[] { "WEB_DOMAIN_DETAILS_ID" },
				new String[] { "REFERRER_URL_ID" }, 1));
		sQuery.addJoin(new Join("DownloadsInfo", "ManagedResourceBsp", 
				new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "MANAGED_RESOURCE_ID" }, 2));
		// The count is grouped by domain alone, with no resource column, so it totals downloads
		// from every resource. For example, 2 downloads by one resource and 3 by another give
		// download_count 5 for that domain.
		Column columncount = new Column("DownloadsInfo", "DOWNLOAD_INFO_ID").count();
		columncount.setColumnAlias("download_count");
		columncount.setDataType("BIGINT");
		sQuery.addSelectColumn(columncount);
		Column idcolumn = new Column("WebDomainDetails", "WEB_DOMAIN_ID");
		idcolumn.setColumnAlias("domainid");
		idcolumn.setDataType("BIGINT");
		sQuery.addSelectColumn(idcolumn);
		RBCAUtil.getInstance().getRBCAQuery(sQuery);
		
		List subquerylist = new ArrayList();
		subquerylist.add(Column.getColumn("WebDomainDetails", "WEB_DOMAIN_ID"));
		GroupByClause subquerygrp = new GroupByClause(subquerylist);
		sQuery.setGroupByClause(subquerygrp);
		DerivedTable derived_table = new DerivedTable("subquery", sQuery);
		// The subquery holds at most one row per domain id, so this join adds the count without
		// multiplying webQuery rows, and the visit sum below stays correct.
		webQuery.addJoin(new Join(Table.getTable("WebDomainDetails"), derived_table,
				new String[] { "WEB_DOMAIN_ID" }, new String[] { "domainid" }, 1));

		// TO display data on web client
		List groupByColumns = new ArrayList();
		// download_count is selected without an aggregate and so must be grouped on; it is fixed
		// per domain, so there is still one group per domain.
		groupByColumns.add(Column.getColumn("subquery", "download_count"));
		groupByColumns.add(Column.getColumn("WebDomainDetails", "WEB_DOMAIN_ID"));
		GroupByClause groupByClause = new GroupByClause(groupByColumns);
		webQuery.setGroupByClause(groupByClause);
		
		// Sums across all resources: a domain visited 3 times by one resource and 5 times by
		// another reports NO_OF_VISITS 8, with LAST_VISIT the later of their times.
		Column noofvisit = new Column("ResourceToWebDomains", "NO_OF_VISITS").summation();
		noofvisit.setDataType("INTEGER");
		noofvisit.setColumnAlias("NO_OF_VISITS");
		webQuery.addSelectColumn(noofvisit);
		Column lastvisit = new Column("ResourceToWebDomains", "LAST_VISIT").maximum();
		lastvisit.setDataType("BIGINT");
		lastvisit.setColumnAlias("LAST_VISIT");
		webQuery.addSelectColumn(lastvisit);
		Column downloadcount = new Column("subquery", "download_count");
		downloadcount.setDataType("BIGINT");
		downloadcount.setColumnAlias("DOWNLOAD_COUNT");
		webQuery.addSelectColumn(downloadcount);
		Column domainid = new Column("WebDomainDetails", "WEB_DOMAIN_ID");
		domainid.setDataType("BIGINT");
		domainid.setColumnAlias("domain_id");
		webQuery.addSelectColumn(domainid);
		RBCAUtil.getInstance().getRBCAQuery(webQuery);

		Criteria criteria = new Criteria(new Column("WebDomains", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
		// The customer filter is ANDed onto any criteria webQuery holds after the call above,
		// rather than replacing it.
		if (webQuery.getCriteria() == null) {
			webQuery.setCriteria(criteria);
		} else {
			webQuery.setCriteria(webQuery.getCriteria().and(criteria));
		}
		DerivedTable webTable = new DerivedTable("webquery", webQuery);
		
		// "webquery" has one row per domain id, so each outer WebDomains row matches at most one
		// of them.
		selectQuery.addJoin(new Join(Table.getTable("WebDomains"), webTable,
				new String[] { "WEB_DOMAIN_ID" }, new String[] { "domain_id" }, 2));

		// The base implementation receives selectQuery with the "webquery" join already added.
		super.setCriteria(selectQuery, viewCtx);
	}

}
