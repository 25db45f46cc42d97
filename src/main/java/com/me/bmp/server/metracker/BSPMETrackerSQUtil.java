/*
 * Builds aggregate SelectQuery objects, without running them, that count profiles and their
 * resource associations and published states, payload settings, browser extensions, component
 * install states and a customer parameter flag. Most profile queries use two shared builders:
 * getPublishedProfileQuery, which is wrapped as the derived table "publishedQuery" and left-joined
 * on published_profile_id, and getProfileToConfigData, which supplies the
 * Profile-to-ConfigDataItem join chain. Every builder adds inner joins towards CustomerInfo only
 * when CustomerInfoUtil reports a non-MSP setup. Result columns take the aliases held in the
 * public static strings, or a policy-name-prefixed upper-case form of them.
 */
package com.me.bmp.server.metracker;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.bmp.server.constants.BMPConstants;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BSPMETrackerSQUtil {

    /**
     * Alias strings read by every builder here; they are public and non-final, so a reassignment
     * changes the aliases of all queries built afterwards.
     */
    public static String profilecount = "count";
    public static String profileassociatedcount = "associated_count";
    public static String profilepublishedcount = "published_count";
    public static String publishedprofileid = "published_profile_id";
    /**
     * Aliases of the five component-state counts produced by getManagedResourceCountQuery.
     */
    public static final String COMPONENT_INSTALLED = "COMPONENT_INSTALLED";
    public static final String COMPONENT_UNINSTALLED = "COMPONENT_UNINSTALLED";
    public static final String COMPONENT_INSTALLATION_FAILED = "COMPONENT_INSTALLATION_FAILED";
    public static final String COMPONENT_YET_TO_INSTALL = "COMPONENT_YET_TO_INSTALL";
    public static final String COMPONENT_NOT_REGISTERED = "COMPONENT_NOT_REGISTERED";
    /**
     * Aliases of the three counts produced by getBrowserRouterInvDetailsQuery.
     */
    public static final String BR_MULTI_PAYLOAD_COUNT = "BR_MULTI_PAYLOAD_COUNT";
    public static final String BR_MULTI_PAYLOAD_SAME_DEST_BROWSER_COUNT = "BR_MULTI_PAYLOAD_SAME_DEST_BROWSER_COUNT";
    public static final String BR_MULTI_PAYLOAD_MULTI_DEST_BROWSER_COUNT = "BR_MULTI_PAYLOAD_MULTI_DEST_BROWSER_COUNT";
    /**
     * Lazily created shared instance; the class holds no per-instance state, so one object serves
     * all callers.
     */
    private static BSPMETrackerSQUtil bspmeTrackerSQUtil = null;

    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static BSPMETrackerSQUtil getInstance() {
        if (bspmeTrackerSQUtil == null) {
            bspmeTrackerSQUtil = new BSPMETrackerSQUtil();
        }
        return bspmeTrackerSQUtil;
    }

    /**
     * Passes a null policy name, so the result keeps the plain aliases count, associated_count and
     * published_count.
     */
    public SelectQuery getPolicyQueryType(int type, int platformtype) {
        return getPolicyQueryType(type, null, platformtype);
    }

    /**
     * Wraps each single value in a one-element list so both IN criteria below become IN over one
     * value.
     */
    public SelectQuery getPolicyQueryType(int type, String policyName, int platformtype) {
        return getPolicyQueryType(Arrays.asList(type), policyName, Arrays.asList(platformtype));
    }

    /**
     * Returns a single aggregate row, since only aggregates are selected and there is no GROUP BY:
     * the number of distinct matching profiles, the number of association rows, and the number of
     * distinct published profiles.
     */
    public SelectQuery getPolicyQueryType(List type, String policyName, List platformtype) {

        SelectQuery query = new SelectQueryImpl(new Table("Profile"));

        // Left join keeps profiles with no associated resource; they add nothing to the
        // RESOURCE_ID count because COUNT ignores the nulls the join leaves.
        query.addJoin(new Join("Profile", "RecentProfileForResource", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));

        Column profileCount = Column.getColumn("Profile", "PROFILE_ID").distinct().count();
        // Not distinct, so every non-null RESOURCE_ID row produced by the joins is counted.
        Column profileAssociatedCount = new Column("RecentProfileForResource", "RESOURCE_ID").count();

        // The subquery is filtered by the same type and platform lists, so it can only match
        // profiles this query also selects.
        SelectQuery publishedQuery = getPublishedProfileQuery(type, platformtype);

        profileCount.setColumnAlias(profilecount);
        profileAssociatedCount.setColumnAlias(profileassociatedcount);

        DerivedTable profilePublishedTable = new DerivedTable("publishedQuery", publishedQuery);

        // Left join on PROFILE_ID = published_profile_id: unpublished profiles stay in the result
        // with a null published_profile_id and so do not raise the published count.
        query.addJoin(new Join(Table.getTable("Profile"), profilePublishedTable, new String[]{"PROFILE_ID"}, new String[]{publishedprofileid}, Join.LEFT_JOIN));

        Column profilePublishedCount = new Column("publishedQuery", publishedprofileid).distinct().count();
        profilePublishedCount.setColumnAlias(profilepublishedcount);

        // Replaces the default aliases. For example, a policyName of "Foo" yields Foo_COUNT,
        // Foo_ASSOCIATED_COUNT and Foo_PUBLISHED_COUNT; null or empty keeps the defaults set
        // above.
        if ((policyName != null) && !policyName.isEmpty()) {
            profileCount.setColumnAlias(policyName + "_" + profilecount.toUpperCase());
            profileAssociatedCount.setColumnAlias(policyName + "_" + profileassociatedcount.toUpperCase());
            profilePublishedCount.setColumnAlias(policyName + "_" + profilepublishedcount.toUpperCase());
        }

        // Inner joins drop profiles that have no ProfileToCustomerRel row, or whose customer has
        // no CustomerInfo row.
        if (!CustomerInfoUtil.getInstance().isMSP()) {
            Join profileToCustomerRelJoin = new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN);
            Join customerInfoJoin = new Join("ProfileToCustomerRel", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN);
            query.addJoin(profileToCustomerRelJoin);
            query.addJoin(customerInfoJoin);
        }

        // Lists are passed as arrays for IN; an empty list gives an IN over no values.
        Criteria cr = new Criteria(new Column("Profile", "PROFILE_TYPE"), type.toArray(), QueryConstants.IN);
        cr = cr.and(new Criteria(new Column("Profile", "PLATFORM_TYPE"), platformtype.toArray(), QueryConstants.IN));
        query.setCriteria(cr);
        query.addSelectColumn(profileCount);
        query.addSelectColumn(profileAssociatedCount);
        query.addSelectColumn(profilePublishedCount);
        return query;
    }

    /**
     * Single-value form of the list overload below; it can return null in the same case.
     */
    public SelectQuery getPayloadCountQuery(int type, int payloadType, String policyName, int platformtype) {
        return getPayloadCountQuery(Arrays.asList(type), payloadType, policyName, Arrays.asList(platformtype));
    }

    /**
     * Returns one aggregate row counting profiles whose collections carry a ConfigData with
     * CONFIG_ID equal to payloadType, together with their associations and published states.
     * Returns null when the base query's first column is not PROFILE_ID.
     */
    public SelectQuery getPayloadCountQuery(List type, int payloadType, String policyName, List platformtype) {
        // Base query already filters PROFILE_TYPE IN type and selects the plain Profile.PROFILE_ID
        // column; false skips its GROUP BY.
        SelectQuery query = getProfileToConfigData(type, false);
        query.addJoin(new Join("Profile", "RecentProfileForResource", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));

        Criteria cr = new Criteria(new Column("ConfigData", "CONFIG_ID"), payloadType, QueryConstants.EQUAL);
        cr = cr.and(new Criteria(Column.getColumn("Profile", "PLATFORM_TYPE"), platformtype.toArray(), QueryConstants.IN));
        // The base query always sets a criterion, so getCriteria() is non-null here and the
        // payload and platform filters are ANDed onto the type filter.
        query.setCriteria(query.getCriteria().and(cr));

        SelectQuery publishedQuery = getPublishedProfileQuery(type, platformtype);

        DerivedTable publishedCountTable = new DerivedTable("publishedQuery", publishedQuery);

        query.addJoin(new Join(Table.getTable("Profile"), publishedCountTable, new String[]{"PROFILE_ID"}, new String[]{publishedprofileid}, Join.LEFT_JOIN));

        // Index 0 is the PROFILE_ID column added by getProfileToConfigData; the check below guards
        // that assumption before it is replaced.
        Column profileCount = query.getSelectColumn(0);

        if (profileCount.getColumnName().equalsIgnoreCase("PROFILE_ID")) {
            query.removeSelectColumn(profileCount);
            // The plain column is removed and re-added as COUNT(DISTINCT PROFILE_ID), because the
            // config-data joins can repeat a profile once per payload row.
            profileCount = profileCount.distinct().count();
            profileCount.setColumnAlias(profilecount);

            // Same customer scoping as getPolicyQueryType; it is applied only on the path that
            // returns a query.
            if (!CustomerInfoUtil.getInstance().isMSP()) {
                Join profileToCustomerRelJoin = new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN);
                Join customerInfoJoin = new Join("ProfileToCustomerRel", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN);
                query.addJoin(profileToCustomerRelJoin);
                query.addJoin(customerInfoJoin);
            }

            Column profileAssociatedCount = new Column("RecentProfileForResource", "RESOURCE_ID").count();
            profileAssociatedCount.setColumnAlias(profileassociatedcount);
            Column profilePublishedCount = new Column("publishedQuery", publishedprofileid).distinct().count();
            profilePublishedCount.setColumnAlias(profilepublishedcount);

            if ((policyName != null) && !policyName.isEmpty()) {
                profileCount.setColumnAlias(policyName + "_" + profilecount.toUpperCase());
                profileAssociatedCount.setColumnAlias(policyName + "_" + profileassociatedcount.toUpperCase());
                profilePublishedCount.setColumnAlias(policyName + "_" + profilepublishedcount.toUpperCase());
            }

            query.addSelectColumn(profileCount);
            query.addSelectColumn(profileAssociatedCount);
            query.addSelectColumn(profilePublishedCount);

            return query;
        }

        // Reached only if the first select column is not PROFILE_ID; callers must handle the null.
        return null;
    }

    /**
     * Counts Browser Router payload groups of profile type 64011, on one aggregate row, split by
     * how many distinct OPEN_IN values their routers have.
     */
    public SelectQuery getBrowserRouterInvDetailsQuery() {

        //Browser Router payloads grouped per profile
        SelectQuery payloadQuery = getProfileToConfigData(64011, true);
        // Router rows are matched by ROUTER_ID equal to CONFIG_DATA_ITEM_ID; the left join keeps
        // items without a router, and their null OPEN_IN is not counted.
        Join routerJoin = new Join("ConfigDataItem", "Router", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"ROUTER_ID"}, Join.LEFT_JOIN);
        payloadQuery.addJoin(routerJoin);

        // Per config-data and profile group, the number of distinct non-null OPEN_IN values. For
        // example, routers with OPEN_IN values A, A and B give 2.
        Column distinctCount = Column.getColumn("Router", "OPEN_IN").distinct().count();
        distinctCount.setColumnAlias("distinct_count");
        payloadQuery.addSelectColumn(distinctCount);

        // Wrapping the grouped query lets the outer query filter and count its per-group
        // aggregates, which a single level cannot do with plain WHERE criteria.
        DerivedTable distinctCountQuery = new DerivedTable("distinctCountQuery", payloadQuery);
        SelectQuery query = new SelectQueryImpl(distinctCountQuery);

        if (!CustomerInfoUtil.getInstance().isMSP()) {
            // The join starts from the derived table because the outer query has no Profile table;
            // PROFILE_ID is exposed by the inner select.
            Join profileToCustomerRelJoin = new Join(distinctCountQuery, Table.getTable("ProfileToCustomerRel"), new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN);
            Join customerInfoJoin = new Join("ProfileToCustomerRel", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN);
            query.addJoin(profileToCustomerRelJoin);
            query.addJoin(customerInfoJoin);
        }

        // distinct_count > 0 counts any group with at least one router destination, = 1 counts a
        // single shared destination, and > 1 counts several. A group with distinct_count 2
        // therefore adds to both the first and third counts.
        Criteria multiPayloadCriteria = new Criteria(new Column("distinctCountQuery", "distinct_count"), 0, QueryConstants.GREATER_THAN);
        Criteria sameDestBrowserCriteria = new Criteria(new Column("distinctCountQuery", "distinct_count"), 1, QueryConstants.EQUAL);
        Criteria multiDestBrowserCriteria = new Criteria(new Column("distinctCountQuery", "distinct_count"), 1, QueryConstants.GREATER_THAN);

        // No else value, so non-matching rows yield NULL, and COUNT over the CASE counts only the
        // matching rows.
        CaseExpression multiPayloadExpr = new CaseExpression("");
        multiPayloadExpr.addWhen(multiPayloadCriteria, 1);
        CaseExpression sameDestBrowserExpr = new CaseExpression("");
        sameDestBrowserExpr.addWhen(sameDestBrowserCriteria, 1);
        CaseExpression multiDestBrowserExpr = new CaseExpression("");
        multiDestBrowserExpr.addWhen(multiDestBrowserCriteria, 1);

        Column multiPayloadCount = multiPayloadExpr.count();
        multiPayloadCount.setColumnAlias(BSPMETrackerSQUtil.BR_MULTI_PAYLOAD_COUNT);
        Column sameDestBrowserCount = sameDestBrowserExpr.count();
        sameDestBrowserCount.setColumnAlias(BSPMETrackerSQUtil.BR_MULTI_PAYLOAD_SAME_DEST_BROWSER_COUNT);
        Column multiDestBrowserCount = multiDestBrowserExpr.count();
        multiDestBrowserCount.setColumnAlias(BSPMETrackerSQUtil.BR_MULTI_PAYLOAD_MULTI_DEST_BROWSER_COUNT);

        // Only groups whose payload_count exceeds 1, that is, with more than one joined row
        // carrying a non-null COLLECTION_ID, are counted at all.
        Criteria payloadCountCriteria = new Criteria(new Column(distinctCountQuery.getTableAlias(), "payload_count"), 1, QueryConstants.GREATER_THAN);
        query.setCriteria(payloadCountCriteria);

        query.addSelectColumn(multiPayloadCount);
        query.addSelectColumn(sameDestBrowserCount);
        query.addSelectColumn(multiDestBrowserCount);

        return query;
    }

    /**
     * Counts ResourceToExtensions rows, on one aggregate row, for extensions whose group ID equals
     * identifier and whose BROWSER_TYPE equals browser.
     */
    public SelectQuery getBSPExtensionCountQuery(String columnAlias, String identifier, int browser) {
        SelectQuery query = new SelectQueryImpl(new Table("ExtensionDetails"));
        query.addJoin(new Join("ExtensionDetails", "ResourceToExtensions", new String[]{"EXTENSION_ID"}, new String[]{"EXTENSION_ID"}, Join.INNER_JOIN));
        // Although this is a left join, the criteria on ExtensionGroups columns drop rows with no
        // group match, so only grouped extensions are counted.
        query.addJoin(new Join("ExtensionDetails", "ExtensionGroups", new String[]{"EXTENSION_GROUP_ID"}, new String[]{"EXTENSION_GROUP_ID"}, Join.LEFT_JOIN));

        if (!CustomerInfoUtil.getInstance().isMSP()) {
            // The customer join uses ExtensionDetails.CUSTOMER_ID directly; no relation table is
            // involved.
            Join customerInfoJoin = new Join("ExtensionDetails", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN);
            query.addJoin(customerInfoJoin);
        }

        query.setCriteria(new Criteria(Column.getColumn("ExtensionGroups", "ID"), identifier, QueryConstants.EQUAL).and(new Criteria(new Column("ExtensionGroups", "BROWSER_TYPE"), browser, QueryConstants.EQUAL)));
        Column bspExtensionCountColumn = new Column("ResourceToExtensions", "MANAGED_RESOURCE_ID").count();
        // Every managed-resource row is counted, without DISTINCT.
        bspExtensionCountColumn.setColumnAlias(profileassociatedcount);

        // A non-empty alias turns it into, for example, Foo_ASSOCIATED_COUNT for "Foo".
        if ((columnAlias != null) && !columnAlias.isEmpty()) {
            bspExtensionCountColumn.setColumnAlias(columnAlias + "_" + BSPMETrackerSQUtil.profileassociatedcount.toUpperCase());
        }

        query.addSelectColumn(bspExtensionCountColumn);
        return query;
    }

    /**
     * Same count as getBSPExtensionCountQuery, but with a fixed group ID and BROWSER_TYPE matched
     * against every value of BMPConstants.CHROMIUM_BASED_BROWSERS.
     */
    public SelectQuery getBSPOtherChromiumExtensionCountQuery(String columnAlias) {
        SelectQuery query = new SelectQueryImpl(new Table("ExtensionDetails"));
        query.addJoin(new Join("ExtensionDetails", "ResourceToExtensions", new String[]{"EXTENSION_ID"}, new String[]{"EXTENSION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ExtensionDetails", "ExtensionGroups", new String[]{"EXTENSION_GROUP_ID"}, new String[]{"EXTENSION_GROUP_ID"}, Join.LEFT_JOIN));

        if (!CustomerInfoUtil.getInstance().isMSP()) {
            Join customerInfoJoin = new Join("ExtensionDetails", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN);
            query.addJoin(customerInfoJoin);
        }

        query.setCriteria(new Criteria(Column.getColumn("ExtensionGroups", "ID"), "mhkgegcmcapcgmnnloigolapjkajgfmd", QueryConstants.EQUAL).and(new Criteria(new Column("ExtensionGroups", "BROWSER_TYPE"), BMPConstants.CHROMIUM_BASED_BROWSERS.toArray(), QueryConstants.IN)));
        Column bspExtensionCountColumn = new Column("ResourceToExtensions", "MANAGED_RESOURCE_ID").count();
        bspExtensionCountColumn.setColumnAlias(profileassociatedcount);

        if ((columnAlias != null) && !columnAlias.isEmpty()) {
            bspExtensionCountColumn.setColumnAlias(columnAlias + "_" + BSPMETrackerSQUtil.profileassociatedcount.toUpperCase());
        }

        query.addSelectColumn(bspExtensionCountColumn);
        return query;
    }

    /**
     * Returns one aggregate row of five component-state counts, each counted through a CASE
     * without an else value so that only matching rows are counted.
     */
    public SelectQuery getManagedResourceCountQuery() {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        // Left join keeps computers without a ManagedResourceBsp row; these feed the
        // not-registered count.
        sq.addJoin(new Join("ManagedComputer", "ManagedResourceBsp", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_RESOURCE_ID"}, Join.LEFT_JOIN));

        // This WHERE restricts rows on ManagedComputer's own statuses before any of the counts
        // below on ManagedResourceBsp statuses are evaluated.
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"), 22, QueryConstants.EQUAL));
        sq.setCriteria(criteria);

        CaseExpression installedComponent = new CaseExpression("");
        // Each state pairs a MANAGED_STATUS with an INSTALLATION_STATUS on ManagedResourceBsp,
        // built by getManagedResourceCriteria.
        installedComponent.addWhen(getManagedResourceCriteria(61, 22), 1);
        Column installedCount = installedComponent.count();
        installedCount.setColumnAlias(COMPONENT_INSTALLED);

        CaseExpression uninstalledComponent = new CaseExpression("");
        uninstalledComponent.addWhen(getManagedResourceCriteria(62, 23), 1);
        Column uninstalledCount = uninstalledComponent.count();
        uninstalledCount.setColumnAlias(COMPONENT_UNINSTALLED);

        CaseExpression installationFailedComponent = new CaseExpression("");
        installationFailedComponent.addWhen(getManagedResourceCriteria(61, 29), 1);
        Column failedCount = installationFailedComponent.count();
        failedCount.setColumnAlias(COMPONENT_INSTALLATION_FAILED);

        CaseExpression yetToInstallComponent = new CaseExpression("");
        yetToInstallComponent.addWhen(getManagedResourceCriteria(61, 21), 1);
        Column yetToInstallCount = yetToInstallComponent.count();
        yetToInstallCount.setColumnAlias(COMPONENT_YET_TO_INSTALL);

        CaseExpression notRegisteredComponent = new CaseExpression("");
        // When the left join finds no ManagedResourceBsp row, MANAGED_RESOURCE_ID is null; this
        // case compares that column with null.
        notRegisteredComponent.addWhen(new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), null, QueryConstants.EQUAL), 1);
        Column notRegisteredCount = notRegisteredComponent.count();
        notRegisteredCount.setColumnAlias(COMPONENT_NOT_REGISTERED);

        if (!CustomerInfoUtil.getInstance().isMSP()) {
            // Customer scoping goes through the Resource table on RESOURCE_ID, then CUSTOMER_ID.
            Join resourceJoin = new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Join customerInfoJoin = new Join("Resource", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN);
            sq.addJoin(resourceJoin);
            sq.addJoin(customerInfoJoin);
        }

        sq.addSelectColumn(installedCount);
        sq.addSelectColumn(uninstalledCount);
        sq.addSelectColumn(failedCount);
        sq.addSelectColumn(yetToInstallCount);
        sq.addSelectColumn(notRegisteredCount);
        return sq;
    }

    /**
     * Selects the PROFILE_ID of each matching profile whose recent collection has the published
     * status, aliased published_profile_id so callers can join on it. A profile with several such
     * collection rows appears once per row, which is why callers count it with DISTINCT.
     */
    public SelectQuery getPublishedProfileQuery(List type, List platformtype) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Profile"));
        // These are left joins, but the status criterion below drops rows with no CollectionStatus
        // match.
        query.addJoin(new Join("Profile", "RecentProfileToColln", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("RecentProfileToColln", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Collection", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));

        Column profilePublishedCount = new Column("Profile", "PROFILE_ID");
        profilePublishedCount.setColumnAlias(publishedprofileid);

        Criteria cr = new Criteria(new Column("Profile", "PROFILE_TYPE"), type.toArray(), QueryConstants.IN);
        cr = cr.and(new Criteria(new Column("Profile", "PLATFORM_TYPE"), platformtype.toArray(), QueryConstants.IN));

        // 110 marks a published profile collection
        Criteria publishedCriteria = new Criteria(new Column("CollectionStatus", "PROFILE_COLLECTION_STATUS"), 110, QueryConstants.EQUAL);
        query.setCriteria(cr.and(publishedCriteria));
        query.addSelectColumn(profilePublishedCount);
        return query;
    }

    /**
     * Single-type form; see the list overload for isGPCRequired.
     */
    public SelectQuery getProfileToConfigData(int type, boolean isGPCRequired) {
        return getProfileToConfigData(Arrays.asList(type), isGPCRequired);
    }

    /**
     * Builds the Profile, RecentProfileToColln, Collection, CollectionStatus, CfgDataToCollection,
     * ConfigData, ConfigDataItem chain with left joins, filtered only by PROFILE_TYPE. The plain
     * PROFILE_ID at select index 0 is relied on by getPayloadCountQuery.
     */
    public SelectQuery getProfileToConfigData(List type, boolean isGPCRequired) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Profile"));
        query.addJoin(new Join("Profile", "RecentProfileToColln", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("RecentProfileToColln", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Collection", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ConfigData", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));

        Criteria typeCr = new Criteria(new Column("Profile", "PROFILE_TYPE"), type.toArray(), QueryConstants.IN);
        query.setCriteria(typeCr);
        query.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID"));

        // When true, rows are grouped per ConfigData and profile, and payload_count holds the
        // number of joined rows with a non-null COLLECTION_ID in each group;
        // getBrowserRouterInvDetailsQuery reads both payload_count and these groups.
        if (isGPCRequired) {
            List<Column> list = new ArrayList<>();
            list.add(new Column("ConfigData", "CONFIG_DATA_ID"));
            list.add(Column.getColumn("Profile", "PROFILE_ID"));
            GroupByClause groupByClause = new GroupByClause(list);
            Column collectionCount = Column.getColumn("Collection", "COLLECTION_ID").count();
            collectionCount.setColumnAlias("payload_count");

            query.setGroupByClause(groupByClause);
            query.addSelectColumn(collectionCount);
        }
        return query;
    }

    /**
     * ANDs equality tests on ManagedResourceBsp MANAGED_STATUS and INSTALLATION_STATUS.
     */
    private Criteria getManagedResourceCriteria(int managedStatus, int installationStatus) {
        Criteria managedCriteria = new Criteria(new Column("ManagedResourceBsp", "MANAGED_STATUS"), managedStatus, QueryConstants.EQUAL);
        Criteria installationCriteria = new Criteria(new Column("ManagedResourceBsp", "INSTALLATION_STATUS"), installationStatus, QueryConstants.EQUAL);
        return managedCriteria.and(installationCriteria);
    }

    /**
     * Returns a single row with one boolean column named aliasName: true when at least one
     * BSPParamsToCustRel row for paramName has PARAM_VALUE "1", otherwise false.
     */
    public SelectQuery getValueFromBSPPARAMSTOCUSTREL(String paramName, String aliasName) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("BSPParamsToCustRel"));
        Criteria crit1 = new Criteria(Column.getColumn("BSPParamsToCustRel", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
        sq.setCriteria(crit1);

        // Maps each row to 1 when PARAM_VALUE is the string "1" and to 0 for any other value,
        // including null.
        CaseExpression caseExpression = new CaseExpression("paramvalue");
        caseExpression.addWhen(new Criteria(Column.getColumn("BSPParamsToCustRel", "PARAM_VALUE"), "1", QueryConstants.EQUAL), 1);
        caseExpression.elseVal(0);

        sq.addSelectColumn(caseExpression);
        sq.addSelectColumn(Column.getColumn("BSPParamsToCustRel", "CUSTOMER_ID"));

        // The inner query keeps CUSTOMER_ID so that the outer query can join CustomerInfo through
        // the derived table.
        DerivedTable derivedTable = new DerivedTable("subQuery", sq);
        SelectQuery mainQuery = new SelectQueryImpl(derivedTable);

        CaseExpression caseExpression1 = new CaseExpression(aliasName);
        // The sum counts the rows set to 1. Values "1", "0", "0" give 1, which yields true. With
        // no rows, SUM is NULL and the comparison fails, so the else value false is returned.
        caseExpression1.addWhen(new Criteria(new Column("subQuery", "paramvalue").summation(), 0, QueryConstants.GREATER_THAN), true);
        caseExpression1.elseVal(false);

        mainQuery.addSelectColumn(caseExpression1);

        if (!CustomerInfoUtil.getInstance().isMSP()) {
            Join customerInfoJoin = new Join(derivedTable, Table.getTable("CustomerInfo"), new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN);
            mainQuery.addJoin(customerInfoJoin);
        }

        return mainQuery;

    }

    /**
     * Mutates and returns the given query. It must already contain RecentProfileForResource, since
     * the new join starts from it.
     */
    public SelectQuery getOSSpecificAssociatedCount(SelectQuery query, int platformType) {
        // Inner join drops association rows whose resource has no Computer row.
        query.addJoin(new Join("RecentProfileForResource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria osCri = new Criteria(new Column("Computer", "OS_PLATFORM"), platformType, QueryConstants.EQUAL);
        // The OS filter is ANDed onto any existing criterion rather than replacing it.
        if (query.getCriteria() != null) {
            query.setCriteria(query.getCriteria().and(osCri));
        } else {
            query.setCriteria(osCri);
        }
        return query;
    }

    /**
     * Single-value form of getOSSpecificPolicyQueryType.
     */
    public SelectQuery getOSPolicyQueryType(int type, String policyName, int platformtype) {
        return getOSSpecificPolicyQueryType(Arrays.asList(type), policyName, Arrays.asList(platformtype));
    }

    /**
     * Like getPolicyQueryType, but the association count is split into two sums over
     * Computer.OS_PLATFORM values 1 and 2, aliased windowsCount and macCount.
     */
    public SelectQuery getOSSpecificPolicyQueryType(List type, String policyName, List platformtype) {

        SelectQuery query = new SelectQueryImpl(new Table("Profile"));

        query.addJoin(new Join("Profile", "RecentProfileForResource", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        // Left join keeps associations without a Computer row; they fall to the else value 0 in
        // both sums.
        query.addJoin(new Join("RecentProfileForResource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));

        Column profileCount = Column.getColumn("Profile", "PROFILE_ID").distinct().count();

        SelectQuery publishedQuery = getPublishedProfileQuery(type, platformtype);

        profileCount.setColumnAlias(profilecount);

        CaseExpression windowsCount = new CaseExpression("windowsCount");
        windowsCount.addWhen(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL), 1);
        windowsCount.elseVal(0);
        // Summing the 1/0 CASE counts matching rows. For example, associations on platforms 1, 1
        // and 2 give 2 and 1.
        Column windowsAssCount = windowsCount.summation();

        CaseExpression macCount = new CaseExpression("macCount");
        macCount.addWhen(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 2, QueryConstants.EQUAL), 1);
        macCount.elseVal(0);
        Column macAssCount = macCount.summation();

        DerivedTable profilePublishedTable = new DerivedTable("publishedQuery", publishedQuery);

        query.addJoin(new Join(Table.getTable("Profile"), profilePublishedTable, new String[]{"PROFILE_ID"}, new String[]{publishedprofileid}, Join.LEFT_JOIN));

        Column profilePublishedCount = new Column("publishedQuery", publishedprofileid).distinct().count();
        profilePublishedCount.setColumnAlias(profilepublishedcount);

        // With a policy name "Foo" the per-platform sums become Foo_WINDOWS_ASSOCIATED_COUNT and
        // Foo_MAC_ASSOCIATED_COUNT; without a name they keep the CASE names windowsCount and
        // macCount.
        if ((policyName != null) && !policyName.isEmpty()) {
            profileCount.setColumnAlias(policyName + "_" + profilecount.toUpperCase());
            windowsAssCount.setColumnAlias(policyName + "_WINDOWS_"+BSPMETrackerSQUtil.profileassociatedcount.toUpperCase());
            macAssCount.setColumnAlias(policyName + "_MAC_"+BSPMETrackerSQUtil.profileassociatedcount.toUpperCase());
            profilePublishedCount.setColumnAlias(policyName + "_" + profilepublishedcount.toUpperCase());
        }

        // Same customer scoping as getPolicyQueryType.
        if (!CustomerInfoUtil.getInstance().isMSP()) {
            Join profileToCustomerRelJoin = new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN);
            Join customerInfoJoin = new Join("ProfileToCustomerRel", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN);
            query.addJoin(profileToCustomerRelJoin);
            query.addJoin(customerInfoJoin);
        }

        Criteria cr = new Criteria(new Column("Profile", "PROFILE_TYPE"), type.toArray(), QueryConstants.IN);
        cr = cr.and(new Criteria(new Column("Profile", "PLATFORM_TYPE"), platformtype.toArray(), QueryConstants.IN));
        query.setCriteria(cr);
        query.addSelectColumn(profileCount);
        query.addSelectColumn(windowsAssCount);
        query.addSelectColumn(macAssCount);
        query.addSelectColumn(profilePublishedCount);
        
        return query;
    }
}
