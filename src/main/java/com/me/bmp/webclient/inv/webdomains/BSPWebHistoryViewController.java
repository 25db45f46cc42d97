/*
 * Builds the query for a table of web domains visited by managed resources, with one row per
 * domain and visiting resource. A resource_id request parameter can narrow the rows to one
 * resource's browsing history, and domain_id can narrow them to one domain. setCriteria totals
 * ResourceToWebDomains per domain and resource in a derived table aliased "webquery" and attaches
 * per-resource download counts from a derived table aliased "subquery". It filters by the current
 * customer and the request ids and joins the result to WebDomains by domain id. resource_id is
 * applied in both derived tables, so visits and download counts describe the same resource.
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

public class BSPWebHistoryViewController extends BSPEmberTableController {

	/**
	 * Selects the domain name and id plus the "webquery" values, exposing the inner DOWNLOAD_COUNT
	 * under the alias FILE_ACTIVITY, then defers to the base implementation.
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
		// Read first because it filters both the download subquery and webQuery. A missing or
		// empty value leaves both filters off, and a non-numeric one makes Long.valueOf throw
		// NumberFormatException when the subquery filter is built.
		String resource_id = viewCtx.getRequest().getParameter("resource_id");

		SelectQuery webQuery = new SelectQueryImpl(Table.getTable("WebDomains"));
		webQuery.addJoin(new Join("WebDomains", "WebDomainDetails", new String[] { "WEB_DOMAIN_ID" },
				new String[] { "WEB_DOMAIN_ID" }, 2));
		// Detail rows link by comparing WEB_DOMAIN_DETAILS_ID with
		// ResourceToWebDomains.WEB_DOMAIN_ID.
		webQuery.addJoin(new Join("WebDomainDetails", "ResourceToWebDomains",
				new String[] { "WEB_DOMAIN_DETAILS_ID" }, new String[] { "WEB_DOMAIN_ID" }, 2));
		webQuery.addJoin(new Join("ResourceToWebDomains", "ManagedResourceBsp",
				new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "MANAGED_RESOURCE_ID" }, 2));
		webQuery.addJoin(new Join("ResourceToWebDomains", "Resource", new String[] { "MANAGED_RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 2));

		// To get download counts from domains
		SelectQuery sQuery = new SelectQueryImpl(Table.getTable("WebDomainDetails"));
        // Used only for the customer filter placed on webQuery further down.
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		sQuery.addJoin(new Join("WebDomainDetails", "DownloadsInfo", new String[] { "WEB_DOMAIN_DETAILS_ID" },
				new String[] { "REFERRER_URL_ID" }, 1));
		sQuery.addJoin(new Join("DownloadsInfo", "ManagedResourceBsp", 
				new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "MANAGED_RESOURCE_ID" }, 2));
		Column columncount = new Column("DownloadsInfo", "DOWNLOAD_INFO_ID").count();
		columncount.setColumnAlias("download_count");
		columncount.setDataType("BIGINT");
		sQuery.addSelectColumn(columncount);
		Column idcolumn = new Column("WebDomainDetails", "WEB_DOMAIN_ID");
		idcolumn.setColumnAlias("domainid");
		idcolumn.setDataType("BIGINT");
		sQuery.addSelectColumn(idcolumn);
		Column residcolumn = new Column("DownloadsInfo", "MANAGED_RESOURCE_ID");
		residcolumn.setColumnAlias("resourceid");
		residcolumn.setDataType("BIGINT");
		sQuery.addSelectColumn(residcolumn);
		sQuery.setDistinct(true);
		RBCAUtil.getInstance().getRBCAQuery(sQuery);
		
		// One subquery row per domain and downloading resource, and the join below matches on
		// both.
		List subquerylist = new ArrayList();
		subquerylist.add(Column.getColumn("WebDomainDetails", "WEB_DOMAIN_ID"));
		subquerylist.add(Column.getColumn("DownloadsInfo", "MANAGED_RESOURCE_ID"));
		GroupByClause subquerygrp = new GroupByClause(subquerylist);
		sQuery.setGroupByClause(subquerygrp);
		// Limits the counted downloads to the requested resource, matching the resource filter on
		// webQuery below. For example, with resource_id 7, a domain from which resource 7 made 2
		// downloads gets download_count 2, whatever other resources downloaded.
		if (resource_id != null && !resource_id.isEmpty()) {
			Criteria resCr = new Criteria(new Column("DownloadsInfo", "MANAGED_RESOURCE_ID"),
					Long.valueOf(resource_id), QueryConstants.EQUAL);
			sQuery.setCriteria(resCr);
		}
		DerivedTable derived_table = new DerivedTable("subquery", sQuery);
		// Matching on both domain id and resource id gives each ResourceToWebDomains row the count
		// for that same pair. The subquery has at most one row per pair, so the join does not
		// multiply webQuery rows or inflate the visit sum.
		Criteria subJoinCr = new Criteria(Column.getColumn("WebDomainDetails", "WEB_DOMAIN_ID"),
				Column.getColumn("subquery", "domainid"), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ResourceToWebDomains", "MANAGED_RESOURCE_ID"),
						Column.getColumn("subquery", "resourceid"), QueryConstants.EQUAL));
		webQuery.addJoin(new Join(Table.getTable("WebDomainDetails"), derived_table, subJoinCr, 1));

		// To display data on web client
		List groupByColumns = new ArrayList();
		// The groups include the resource id, yet only domain_id is selected. Without a
		// resource_id filter, a domain therefore yields a separate "webquery" row for each
		// resource that visited it, and each of those rows joins the same WebDomains row.
		groupByColumns.add(Column.getColumn("subquery", "download_count"));
		groupByColumns.add(Column.getColumn("WebDomainDetails", "WEB_DOMAIN_ID"));
		groupByColumns.add(Column.getColumn("ResourceToWebDomains", "MANAGED_RESOURCE_ID"));
		GroupByClause groupByClause = new GroupByClause(groupByColumns);
		webQuery.setGroupByClause(groupByClause);
		
		// Two ResourceToWebDomains rows for one resource and domain, with 4 and 6 visits, give
		// NO_OF_VISITS 10 and the later of their LAST_VISIT times.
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
		// Parses resource_id again; it is the same value that filtered the subquery above.
		if (resource_id != null && !resource_id.isEmpty()) {
			Criteria rescr = new Criteria(new Column("ResourceToWebDomains", "MANAGED_RESOURCE_ID"),
					Long.valueOf(resource_id), QueryConstants.EQUAL);
			criteria = criteria.and(rescr);
		}
		String domain_id = viewCtx.getRequest().getParameter("domain_id");
		// A missing or empty domain_id leaves the domain filter off; a non-numeric one makes
		// Long.valueOf throw NumberFormatException.
		if (domain_id != null && !domain_id.isEmpty()) {
			Criteria domaincr = new Criteria(new Column("WebDomains", "WEB_DOMAIN_ID"), Long.valueOf(domain_id),
					QueryConstants.EQUAL);
			criteria = criteria.and(domaincr);
		}
		// The combined filters are ANDed onto any criteria webQuery holds after the call above,
		// rather than replacing it.
		if (webQuery.getCriteria() == null) {
			webQuery.setCriteria(criteria);
		} else {
			webQuery.setCriteria(webQuery.getCriteria().and(criteria));
		}
		DerivedTable webTable = new DerivedTable("webquery", webQuery);
		
		// Joining on domain id alone means outer rows repeat per visiting resource unless
		// resource_id narrows "webquery" to one resource.
		selectQuery.addJoin(new Join(Table.getTable("WebDomains"), webTable,
				new String[] { "WEB_DOMAIN_ID" }, new String[] { "domain_id" }, 2));

		// The base implementation receives selectQuery with the "webquery" join already added.
		super.setCriteria(selectQuery, viewCtx);
	}

}
