/*
 * Builds the query behind a table of managed resources and their web-domain activity, with one
 * outer row per resource and domain. The rows can be narrowed to one resource or one domain by
 * request parameters. setCriteria builds an inner query aliased "webquery" that totals
 * ResourceToWebDomains rows per resource and domain. It attaches download counts per domain and
 * resource from a second derived table aliased "subquery", then joins "webquery" into the outer
 * query through ManagedResourceBsp. setSortColumn adds outer columns read from the "webquery"
 * alias, so they resolve only in a query that setCriteria has also prepared.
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

public class BSPDomainViewController extends BSPEmberTableController {

	/**
	 * Selects the resource name plus the visit total, latest visit and download count taken from
	 * "webquery", then hands the query to the base implementation.
	 */
	@Override
	public void setSortColumn(SelectQuery selectQuery, ViewContext viewCtx) throws Exception {
		Column resName = new Column("Resource", "NAME");
		resName.setColumnAlias("Resource.Name");
		resName.setDataType("NCHAR");
		selectQuery.addSelectColumn(resName);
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
		// The inner DOWNLOAD_COUNT reaches the outer result under the alias FILE_ACTIVITY, so
		// anything reading the download figure from this table must use that key.
		downloadcount.setColumnAlias("FILE_ACTIVITY");
		selectQuery.addSelectColumn(downloadcount);

		super.setSortColumn(selectQuery, viewCtx);
	}

	/**
	 * The result grain is one "webquery" row per resource and domain, filtered to the current
	 * customer and to the optional resource_id and domain_id request values, joined into
	 * selectQuery by resource id.
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {

		SelectQuery webQuery = new SelectQueryImpl(Table.getTable("WebDomains"));
		webQuery.addJoin(new Join("WebDomains", "WebDomainDetails", new String[] { "WEB_DOMAIN_ID" },
				new String[] { "WEB_DOMAIN_ID" }, 2));
		// Detail rows link by comparing WEB_DOMAIN_DETAILS_ID with
		// ResourceToWebDomains.WEB_DOMAIN_ID, so that column is matched against detail ids here,
		// not against WebDomains ids.
		webQuery.addJoin(new Join("WebDomainDetails", "ResourceToWebDomains",
				new String[] { "WEB_DOMAIN_DETAILS_ID" }, new String[] { "WEB_DOMAIN_ID" }, 2));
		webQuery.addJoin(new Join("ResourceToWebDomains", "ManagedResourceBsp",
				new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "MANAGED_RESOURCE_ID" }, 2));
		webQuery.addJoin(new Join("ResourceToWebDomains", "Resource", new String[] { "MANAGED_RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 2));

		// To get download counts for domains
		SelectQuery sQuery = new SelectQueryImpl(Table.getTable("WebDomainDetails"));
        // Used only for the customer filter applied to webQuery further down.
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		sQuery.addJoin(new Join("WebDomainDetails", "DownloadsInfo", new String[] { "WEB_DOMAIN_DETAILS_ID" },
				new String[] { "REFERRER_URL_ID" }, 2));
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
		Column subresid = new Column("DownloadsInfo", "MANAGED_RESOURCE_ID");
		subresid.setColumnAlias("resourceid");
		subresid.setDataType("BIGINT");
		sQuery.addSelectColumn(subresid);
		sQuery.setDistinct(true);
		RBCAUtil.getInstance().getRBCAQuery(sQuery);
		
		// One subquery row per domain and downloading resource. For example, three DownloadsInfo
		// rows for one domain from one resource give download_count 3. The join below matches on
		// both domain id and resource id.
		List subquerylist = new ArrayList();
		subquerylist.add(Column.getColumn("WebDomainDetails", "WEB_DOMAIN_ID"));
		subquerylist.add(Column.getColumn("DownloadsInfo", "MANAGED_RESOURCE_ID"));
		GroupByClause subquerygrp = new GroupByClause(subquerylist);
		sQuery.setGroupByClause(subquerygrp);
		DerivedTable derived_table = new DerivedTable("subquery", sQuery);
		// Matching on resource id as well as domain id gives each ResourceToWebDomains row the
		// count for that same resource and domain. The subquery holds at most one row per such
		// pair, so this join adds a column without multiplying webQuery rows, and the visit sum
		// below is not inflated.
		Criteria subjoincr = new Criteria(Column.getColumn("WebDomainDetails", "WEB_DOMAIN_ID"),
				Column.getColumn("subquery", "domainid"), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ResourceToWebDomains", "MANAGED_RESOURCE_ID"),
						Column.getColumn("subquery", "resourceid"), QueryConstants.EQUAL));
		webQuery.addJoin(new Join(Table.getTable("WebDomainDetails"), derived_table, subjoincr, 1));

		// To display data on web client
		List groupByColumns = new ArrayList();
		// download_count is selected without an aggregate, so it must be grouped on; it holds one
		// value per resource and domain pair, so adding it does not split the groups further.
		groupByColumns.add(Column.getColumn("subquery", "download_count"));
		groupByColumns.add(Column.getColumn("ResourceToWebDomains", "MANAGED_RESOURCE_ID"));
		groupByColumns.add(Column.getColumn("WebDomainDetails", "WEB_DOMAIN_ID"));
		GroupByClause groupByClause = new GroupByClause(groupByColumns);
		webQuery.setGroupByClause(groupByClause);
		
		// resource_id is the key the outer join at the end of this method matches on; the domain
		// id is grouped on but not selected.
		Column resID = new Column("ResourceToWebDomains", "MANAGED_RESOURCE_ID");
		resID.setColumnAlias("resource_id");
		resID.setDataType("BIGINT");
		webQuery.addSelectColumn(resID);
		
		// For example, one resource with two ResourceToWebDomains rows for a domain, holding 4 and
		// 6 visits, ends as one row with NO_OF_VISITS 10 and the later of the two LAST_VISIT
		// values.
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

		Criteria criteria = new Criteria(new Column("WebDomains", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
		// A missing or empty parameter leaves that filter off; a non-numeric value makes
		// Long.valueOf throw NumberFormatException, which this method does not catch, and the same
		// holds for domain_id below.
		String resource_id = viewCtx.getRequest().getParameter("resource_id");
		if (resource_id != null && !resource_id.isEmpty()) {
			Criteria rescr = new Criteria(new Column("ResourceToWebDomains", "MANAGED_RESOURCE_ID"),
					Long.valueOf(resource_id), QueryConstants.EQUAL);
			criteria = criteria.and(rescr);
		}
		String domain_id = viewCtx.getRequest().getParameter("domain_id");
		if (domain_id != null && !domain_id.isEmpty()) {
			Criteria domaincr = new Criteria(new Column("WebDomains", "WEB_DOMAIN_ID"), Long.valueOf(domain_id),
					QueryConstants.EQUAL);
			criteria = criteria.and(domaincr);
		}
		// ANDs the customer and request filters onto any criteria webQuery already carries, rather
		// than replacing it.
		if (webQuery.getCriteria() == null) {
			webQuery.setCriteria(criteria);
		} else {
			webQuery.setCriteria(webQuery.getCriteria().and(criteria));
		}
		DerivedTable webTable = new DerivedTable("webquery", webQuery);
		
		// Outer rows run from Resource through ManagedResourceBsp to "webquery" by resource id, so
		// a resource that visited three domains yields three outer rows unless domain_id narrows
		// them to one.
		selectQuery.addJoin(
				new Join(Table.getTable("Resource"), Table.getTable("ManagedResourceBsp"),
						new String[] { "RESOURCE_ID" }, new String[] { "MANAGED_RESOURCE_ID" }, 2));
		selectQuery.addJoin(new Join(Table.getTable("ManagedResourceBsp"), webTable,
				new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "resource_id" }, 2));

		// The base implementation receives selectQuery with the "webquery" join already in place.
		super.setCriteria(selectQuery, viewCtx);
	}

}
