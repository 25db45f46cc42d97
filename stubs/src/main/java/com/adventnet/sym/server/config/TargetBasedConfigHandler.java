// Stands in for the host's target based configuration: the domains a customer's computers or a collection's
// target filters are in, and the collection meta data kept per domain.
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.filter.TargetsUpdateUtilNew;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TargetBasedConfigHandler {

    private static TargetBasedConfigHandler instance;

    public static TargetBasedConfigHandler getInstance() {
        if (instance == null) {
            instance = new TargetBasedConfigHandler();
        }
        return instance;
    }

    /** The domains of the customer's computers, each once. */
    public List getDomainNetBIOSNames(Long customerId) throws Exception {
        return getDomains(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
    }

    /** The domains the target filters name or whose computers they reach, each once (without case). */
    public List getDomainNetBIOSNames(List filterDOList) throws Exception {
        List domains = new ArrayList();
        List resourceIds = new ArrayList();
        for (Object o : filterDOList) {
            DataObject filterDO = (DataObject) o;
            if (!filterDO.containsTable("Filter")) {
                continue;
            }
            Iterator components = filterDO.getRows("FilterComponentExpr", new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"), TargetsUpdateUtilNew.DOMAIN_CLASS, 0));
            while (components.hasNext()) {
                Iterator values = filterDO.getRows("FilterComponentValue", (Row) components.next());
                while (values.hasNext()) {
                    Row value = (Row) values.next();
                    addDomain(domains, (String) (value.get("VALUE") != null ? value.get("VALUE") : value.get("ID")));
                }
            }
            resourceIds.addAll(TargetsUpdateUtilNew.getTargetResourceIdList(filterDO, 1, null, -1));
        }
        if (!resourceIds.isEmpty()) {
            for (Object domain : getDomains(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceIds.toArray(), 8))) {
                addDomain(domains, (String) domain);
            }
        }
        return domains;
    }

    /** Domain names are compared without case. */
    private static void addDomain(List domains, String domain) {
        for (Object known : domains) {
            if (((String) known).equalsIgnoreCase(domain)) {
                return;
            }
        }
        domains.add(domain);
    }

    private List getDomains(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
        query.setCriteria(criteria);
        query.setDistinct(true);
        List domains = new ArrayList();
        for (Object domain : DBUtil.getColumnValuesAsList(DataAccess.get(query).getRows("Resource"), "DOMAIN_NETBIOS_NAME")) {
            if (domain != null) {
                addDomain(domains, (String) domain);
            }
        }
        return domains;
    }

    /** Drops the domain's collection meta data row of the collection. */
    public void deleteCollectionMetaData(Long collectionId, String collectionPath, String domainName) throws SyMException {
        try {
            DataAccess.delete("CollectionMetaData", new Criteria(Column.getColumn("CollectionMetaData", "COLLECTION_ID"), collectionId, 0)
                    .and(new Criteria(Column.getColumn("CollectionMetaData", "DOMAIN_NETBIOS_NAME"), domainName, 0, false)));
        } catch (Exception e) {
            throw new SyMException(1002, e.getMessage(), e);
        }
    }
}
