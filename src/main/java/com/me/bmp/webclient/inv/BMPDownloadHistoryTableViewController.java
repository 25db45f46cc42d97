/*
 * Builds the query behind a download and upload history table. getSelectQuery adds a CASE column,
 * DOWNLOAD_URL_NAME, to the parent's query; it picks one of two domain names for each row.
 * setCriteria narrows the rows by the optional request parameters resource_id, domain_id and type,
 * then passes the query to RBCAUtil. Each filter is ANDed onto whatever criteria the parent
 * already set, or becomes the criteria if there are none.
 */
package com.me.bmp.webclient.inv;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.webclient.viewcontroller.BSPEmberTableController;

import java.sql.Types;

import javax.servlet.http.HttpServletRequest;

public class BMPDownloadHistoryTableViewController extends BSPEmberTableController {

    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        final SelectQuery selectQuery = super.getSelectQuery(customViewId, viewCtx);
        // The CASE condition compares REFERRER_URL_ID with null. Rows that meet it show the
        // Domains name, and all other rows show the ReferrerDomains name.
        final Criteria crit = new Criteria(Column.getColumn("DownloadsInfo", "REFERRER_URL_ID"), null, 0);
        final Column col = Column.getColumn("Domains", "WEB_DOMAIN_NAME");
        final Column col2 = Column.getColumn("ReferrerDomains", "WEB_DOMAIN_NAME");
        // Both result columns are given the same VARCHAR type so that both branches of the CASE
        // yield one string type.
        col.setType(Types.VARCHAR);
        col2.setType(Types.VARCHAR);
        final CaseExpression ce = new CaseExpression("DOWNLOAD_URL_NAME");
        ce.addWhen(crit, col);
        ce.elseVal(col2);
        selectQuery.addSelectColumn(ce);
        return selectQuery;
    }

    @Override
    public void setCriteria(final SelectQuery sQuery, final ViewContext viewCtx) {
        super.setCriteria(sQuery, viewCtx);
        final HttpServletRequest request = viewCtx.getRequest();
        final String resId = request.getParameter("resource_id");
        final String domainId = request.getParameter("domain_id");
        final String type = request.getParameter("type");
        Criteria cri;
        // A filter is added only when its parameter is present and non-empty. A value that is not
        // a decimal long makes Long.parseLong throw NumberFormatException out of this method.
        if (resId != null && !resId.isEmpty()) {
            cri = new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), Long.parseLong(resId), 0);
            sQuery.setCriteria((sQuery.getCriteria() != null) ? sQuery.getCriteria().and(cri) : cri);
        }
        if (domainId != null && !domainId.isEmpty()) {
            // The single domain_id value is matched against both WEB_DOMAIN_ID and
            // WEB_DOMAIN_DETAILS_ID. For each one, the referrer column is tried first, and the
            // WebDomainDetails column counts only where the referrer column meets the null
            // condition. For example, id 7 matches a row whose referrer domain is 7, or one whose
            // referrer column meets the null condition and whose web domain is 7.
            cri = new Criteria(new Column("ReferrerDomainDetails", "WEB_DOMAIN_ID"), Long.parseLong(domainId), 0)
                    .or(new Criteria(new Column("ReferrerDomainDetails", "WEB_DOMAIN_ID"), null, 0).and(new Criteria(new Column("WebDomainDetails", "WEB_DOMAIN_ID"), Long.parseLong(domainId), 0)))
                    .or(new Criteria(new Column("ReferrerDomainDetails", "WEB_DOMAIN_DETAILS_ID"), Long.parseLong(domainId), 0))
                    .or(new Criteria(new Column("ReferrerDomainDetails", "WEB_DOMAIN_DETAILS_ID"), null, 0).and(new Criteria(new Column("WebDomainDetails", "WEB_DOMAIN_DETAILS_ID"), Long.parseLong(domainId), 0)));
            sQuery.setCriteria((sQuery.getCriteria() != null) ? sQuery.getCriteria().and(cri) : cri);
        }
        if (type != null && !type.isEmpty()) {
            // type is compared without regard to case. Downloads maps to WEB_HISTORY_TYPE 1 and
            // Uploads to 2. Any other value leaves cri null, so no type filter is added.
            cri = null;
            if (type.equalsIgnoreCase("Downloads")) {
                cri = new Criteria(new Column("DownloadsInfo", "WEB_HISTORY_TYPE"), Integer.valueOf(1), 0);
            }
            else if (type.equalsIgnoreCase("Uploads")) {
                cri = new Criteria(new Column("DownloadsInfo", "WEB_HISTORY_TYPE"), Integer.valueOf(2), 0);
            }
            if (cri != null) {
                sQuery.setCriteria((sQuery.getCriteria() != null) ? sQuery.getCriteria().and(cri) : cri);
            }
        }
        // This is called last, so it receives the query with every request filter already in
        // place. Its return value is not used.
        RBCAUtil.getInstance().getRBCAQuery(sQuery);
    }
}
