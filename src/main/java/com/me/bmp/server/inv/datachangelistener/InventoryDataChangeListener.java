/*
 * Keeps inventory summary tables in step with the per-resource link tables for browsers, plugins
 * and extensions. For a JSON object of id lists, updateInvSummary runs the browser, plugin and
 * extension updates in turn. Each counts installs with a grouped subquery over the link table,
 * pages through the catalog rows for those ids a thousand at a time, writes the counts into
 * InstalledBrowsers, PluginDetails or ExtensionSummary, then deletes summary rows whose count is
 * zero. processResourceSpecificData instead stores one resource's extension, plugin and browser
 * totals in its BSPResourceInvSummary row. updateSpecificResourceInvSummary gathers the ids linked
 * to some resources, optionally deletes those links, and then recounts just those ids.
 */
package com.me.bmp.server.inv.datachangelistener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.util.BMPCriteria;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the two DataChangeListener entry points, one keyed by a JSON object of id lists and
 * one by a single resource id; besides the logger it keeps no fields, so separate calls share
 * nothing but the database.
 */
public class InventoryDataChangeListener implements DataChangeListener {

    /**
     * Used by every method; failures are logged here and not rethrown, so callers get no signal
     * that a summary was left unchanged.
     */
    public Logger logger = Logger.getLogger("BMPInventoryLogger");

    /**
     * Runs the three summary updates in a fixed order. Each one catches its own query errors, so a
     * browser failure still lets plugins and extensions run. Only an exception thrown before a
     * method's own try, such as a null object reaching object.has, lands in this catch, and that
     * skips the remaining updates. A key missing from the object just skips its table.
     */
    public void updateInvSummary(final JSONObject object) {
        try {
            this.updateBrowserSummary(object);
            this.updatePluginSummary(object);
            this.updateExtensionSummary(object);
        }
        catch (Exception ex) {
            this.logger.log(Level.SEVERE, "error in updating bsp inv summary", ex);
        }
    }

    /**
     * Entry point for id-list changes; delegates wholly to updateInvSummary, where any Exception
     * is logged.
     */
    @Override
    public void processData(final JSONObject object) {
        this.updateInvSummary(object);
    }

    /**
     * Recomputes one resource's extension, plugin and browser totals in three passes over the same
     * DataObject, which holds that resource's BSPResourceInvSummary row. Each pass resets its
     * column, runs a grouped count and either updates the row or adds one. The DataObject is
     * written once at the end, so if any pass throws, none of the three counts is saved. Example:
     * with an existing row, 4 extension links, no plugin links and 2 browser links give
     * EXTENSION_COUNT 4, PLUGIN_COUNT 0 from the reset, and BROWSER_COUNT 2.
     */
    @Override
    public void processResourceSpecificData(final Long resourceID) {
        Connection conn = null;
        DataSet ds = null;
        try {
            final RelationalAPI rapi = RelationalAPI.getInstance();
            final Criteria resourceCri = new Criteria(new Column("BSPResourceInvSummary", "MANAGED_RESOURCE_ID"), resourceID, 0);
            // Read once and reused by all three passes; edits stay in memory until the
            // DataAccess.update call at the end.
            final DataObject dataObject = DataAccess.get("BSPResourceInvSummary", resourceCri);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceToExtensions"));
            selectQuery.addSelectColumn(new Column("ResourceToExtensions", "MANAGED_RESOURCE_ID"));
            // Counts link rows for the resource; a null count from the data set is stored as zero.
            final Column extesioncount = new Column("ResourceToExtensions", "EXTENSION_ID").count();
            extesioncount.setColumnAlias("extesioncount");
            selectQuery.addSelectColumn(extesioncount);
            // Filtered to one resource and grouped by it, so this query yields at most one row. A
            // resource with no extensions yields no row, so an existing EXTENSION_COUNT is first
            // reset to zero.
            selectQuery.setCriteria(new Criteria(new Column("ResourceToExtensions", "MANAGED_RESOURCE_ID"), resourceID, 0));
            selectQuery.addGroupByColumn(new Column("ResourceToExtensions", "MANAGED_RESOURCE_ID"));
            this.resetResourceCount(dataObject, "EXTENSION_COUNT");
            // A fresh connection per pass; each is released by closeConnection before the next
            // query opens another.
            conn = rapi.getConnection();
            ds = rapi.executeQuery(selectQuery, conn);
            while (ds.next()) {
                // Looks the summary row up by the id the query returned, which is resourceID
                // because of the criteria above.
                Row row = dataObject.getRow("BSPResourceInvSummary", new Criteria(new Column("BSPResourceInvSummary", "MANAGED_RESOURCE_ID"), ds.getValue("MANAGED_RESOURCE_ID"), 0));
                if (row != null) {
                    row.set("EXTENSION_COUNT", (ds.getValue("extesioncount") != null) ? ds.getValue("extesioncount") : new Integer(0));
                    dataObject.updateRow(row);
                }
                else {
                    // No summary row yet, so a new one is added holding just the id and this
                    // pass's count.
                    row = new Row("BSPResourceInvSummary");
                    row.set("MANAGED_RESOURCE_ID", ds.getValue("MANAGED_RESOURCE_ID"));
                    row.set("EXTENSION_COUNT", (ds.getValue("extesioncount") != null) ? ds.getValue("extesioncount") : new Integer(0));
                    dataObject.addRow(row);
                }
            }
            // Released before the variables are reassigned, since the finally block only sees the
            // last connection and data set.
            this.closeConnection(conn, ds);
            // Plugin pass: same steps as the extension pass, counting INSTALLED_PLUGIN_ID links
            // into PLUGIN_COUNT.
            selectQuery = new SelectQueryImpl(Table.getTable("ResourceToPluginRel"));
            selectQuery.addSelectColumn(new Column("ResourceToPluginRel", "MANAGED_RESOURCE_ID"));
            final Column plugincount = new Column("ResourceToPluginRel", "INSTALLED_PLUGIN_ID").count();
            plugincount.setColumnAlias("plugincount");
            selectQuery.addSelectColumn(plugincount);
            selectQuery.setCriteria(new Criteria(new Column("ResourceToPluginRel", "MANAGED_RESOURCE_ID"), resourceID, 0));
            selectQuery.addGroupByColumn(new Column("ResourceToPluginRel", "MANAGED_RESOURCE_ID"));
            this.resetResourceCount(dataObject, "PLUGIN_COUNT");
            conn = rapi.getConnection();
            ds = rapi.executeQuery(selectQuery, conn);
            while (ds.next()) {
                Row row = dataObject.getRow("BSPResourceInvSummary", new Criteria(new Column("BSPResourceInvSummary", "MANAGED_RESOURCE_ID"), ds.getValue("MANAGED_RESOURCE_ID"), 0));
                if (row != null) {
                    row.set("PLUGIN_COUNT", (ds.getValue("plugincount") != null) ? ds.getValue("plugincount") : new Integer(0));
                    dataObject.updateRow(row);
                }
                else {
                    row = new Row("BSPResourceInvSummary");
                    row.set("MANAGED_RESOURCE_ID", ds.getValue("MANAGED_RESOURCE_ID"));
                    row.set("PLUGIN_COUNT", (ds.getValue("plugincount") != null) ? ds.getValue("plugincount") : new Integer(0));
                    dataObject.addRow(row);
                }
            }
            this.closeConnection(conn, ds);
            // Browser pass: same steps again, counting APPLICATION_ID links into BROWSER_COUNT.
            selectQuery = new SelectQueryImpl(Table.getTable("ResourceToBrowserRel"));
            selectQuery.addSelectColumn(new Column("ResourceToBrowserRel", "MANAGED_RESOURCE_ID"));
            final Column browsercount = new Column("ResourceToBrowserRel", "APPLICATION_ID").count();
            browsercount.setColumnAlias("browsercount");
            selectQuery.addSelectColumn(browsercount);
            selectQuery.setCriteria(new Criteria(new Column("ResourceToBrowserRel", "MANAGED_RESOURCE_ID"), resourceID, 0));
            selectQuery.addGroupByColumn(new Column("ResourceToBrowserRel", "MANAGED_RESOURCE_ID"));
            this.resetResourceCount(dataObject, "BROWSER_COUNT");
            conn = rapi.getConnection();
            ds = rapi.executeQuery(selectQuery, conn);
            while (ds.next()) {
                Row row = dataObject.getRow("BSPResourceInvSummary", new Criteria(new Column("BSPResourceInvSummary", "MANAGED_RESOURCE_ID"), ds.getValue("MANAGED_RESOURCE_ID"), 0));
                if (row != null) {
                    row.set("BROWSER_COUNT", (ds.getValue("browsercount") != null) ? ds.getValue("browsercount") : new Integer(0));
                    dataObject.updateRow(row);
                }
                else {
                    row = new Row("BSPResourceInvSummary");
                    row.set("MANAGED_RESOURCE_ID", ds.getValue("MANAGED_RESOURCE_ID"));
                    row.set("BROWSER_COUNT", (ds.getValue("browsercount") != null) ? ds.getValue("browsercount") : new Integer(0));
                    dataObject.addRow(row);
                }
            }
            this.closeConnection(conn, ds);
            // Single write of every change made by the three passes.
            DataAccess.update(dataObject);
        }
        catch (Exception e) {
            this.logger.log(Level.WARNING, "Exception while updating resource specific inv summary", e);
        }
        finally {
            // Covers an exception thrown mid-pass; on the normal path it runs again on the last
            // pass's conn and ds, and closeConnection logs rather than throws any close error.
            this.closeConnection(conn, ds);
        }
    }

    /**
     * Recomputes the install count of each browser id in the object's browserList and stores it in
     * InstalledBrowsers.COUNT; nothing happens when the key is absent. The grouped count over
     * ResourceToBrowserRel becomes a derived table joined to InstalledBrowsers, so each catalog
     * row is read together with its count in one query.
     */
    public void updateBrowserSummary(final JSONObject object) {
        this.logger.log(Level.INFO, "Entered into updateBrowserSummary");
        if (object.has("browserList")) {
            Connection conn = null;
            DataSet ds = null;
            final RelationalAPI rapi = RelationalAPI.getInstance();
            // Page size shared by existingQuery and selectQuery.
            final int limit = 1000;
            Row row = null;
            try {
                Criteria managedCri = BMPCriteria.getManagedCriteria();
                this.logger.log(Level.INFO, "Started updating BrowserSummary");
                // Per-browser install count over managed computers only
                final SelectQuery countQuery = new SelectQueryImpl(Table.getTable("ResourceToBrowserRel"));
                countQuery.addJoin(new Join("ResourceToBrowserRel", "ManagedResourceBsp", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "MANAGED_RESOURCE_ID" }, 2));
                countQuery.addJoin(new Join("ManagedResourceBsp", "ManagedComputer", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                countQuery.addSelectColumn(new Column("ResourceToBrowserRel", "APPLICATION_ID"));
                // Counts resources per browser; the alias INSTALLED_COUNT is how the outer query
                // reads it, as subQuery.INSTALLED_COUNT.
                final Column extn = new Column("ResourceToBrowserRel", "MANAGED_RESOURCE_ID").count();
                extn.setColumnAlias("INSTALLED_COUNT");
                countQuery.addSelectColumn(extn);
                final List grpList = new ArrayList();
                grpList.add(new Column("ResourceToBrowserRel", "APPLICATION_ID"));
                final GroupByClause grpCls = new GroupByClause(grpList);
                countQuery.setGroupByClause(grpCls);
                // The name subQuery is the table name used by the INSTALLED_COUNT select column
                // added to the outer query below.
                final DerivedTable derivedTable = new DerivedTable("subQuery", countQuery);
                final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InstalledBrowsers"));
                selectQuery.addJoin(new Join(Table.getTable("InstalledBrowsers"), derivedTable, new String[] { "APPLICATION_ID" }, new String[] { "APPLICATION_ID" }, 1));
                final Column browserIdCol = new Column("InstalledBrowsers", "APPLICATION_ID");
                // Fetches the stored InstalledBrowsers rows to update, with the same id filter and
                // sort as selectQuery, so the DataObject of a page holds the rows that page's
                // query results are matched against.
                final SelectQuery existingQuery = new SelectQueryImpl(Table.getTable("InstalledBrowsers"));
                existingQuery.addSelectColumn(Column.getColumn("InstalledBrowsers", "APPLICATION_ID"));
                existingQuery.addSortColumn(new SortColumn(browserIdCol, true));
                // The id list is used three times: to limit the catalog rows, the rows fetched for
                // update, and the links counted in the subquery.
                final List browserList = object.getJSONArray("browserList").toList();
                selectQuery.setCriteria(new Criteria(Column.getColumn("InstalledBrowsers", "APPLICATION_ID"), browserList.toArray(), 8));
                existingQuery.setCriteria(new Criteria(Column.getColumn("InstalledBrowsers", "APPLICATION_ID"), browserList.toArray(), 8));
                // Restricting the subquery to the same ids keeps it from counting links of every
                // browser in the table.
                managedCri = managedCri.and(new Criteria(Column.getColumn("ResourceToBrowserRel", "APPLICATION_ID"), browserList.toArray(), 8));
                countQuery.setCriteria(managedCri);
                // Selects only a count of ids so getRecordCount gives the number of rows to page
                // over; the count column is then swapped for the real columns. Example: 2,500
                // matching ids give count 2500 and pages at offsets 0, 1000 and 2000.
                selectQuery.addSelectColumn(browserIdCol.count());
                final int count = DBUtil.getRecordCount(selectQuery);
                selectQuery.removeSelectColumn(browserIdCol.count());
                selectQuery.addSelectColumn(browserIdCol);
                selectQuery.addSelectColumn(new Column("subQuery", "INSTALLED_COUNT"));
                selectQuery.addSortColumn(new SortColumn(browserIdCol, true));
                // Process in pages of limit rows, both queries sorted by the same id
                for (int offset = 0; offset < count; offset += limit) {
                    this.logger.log(Level.INFO, "Processing BrowserSummary for offset {0}", offset);
                    // Each page loads its own DataObject and writes it back before the next page,
                    // so at most limit stored rows are held at a time.
                    existingQuery.setRange(new Range(offset, limit));
                    final DataObject dataObject = DataAccess.get(existingQuery);
                    selectQuery.setRange(new Range(offset, limit));
                    // A new connection per page, closed at the end of that page.
                    conn = rapi.getConnection();
                    ds = rapi.executeQuery(selectQuery, conn);
                    while (ds.next()) {
                        // Matches the query row to a stored row by id within this page's
                        // DataObject; no match means a new InstalledBrowsers row is added.
                        row = dataObject.getRow("InstalledBrowsers", new Criteria(new Column("InstalledBrowsers", "APPLICATION_ID"), ds.getValue("APPLICATION_ID"), 0));
                        if (row == null) {
                            row = new Row("InstalledBrowsers");
                            row.set("APPLICATION_ID", ds.getValue("APPLICATION_ID"));
                            // A null count is written as 0, which the delete after the loop then
                            // removes.
                            row.set("COUNT", (ds.getValue("INSTALLED_COUNT") != null) ? ds.getValue("INSTALLED_COUNT") : new Integer(0));
                            dataObject.addRow(row);
                        }
                        else {
                            row.set("COUNT", (ds.getValue("INSTALLED_COUNT") != null) ? ds.getValue("INSTALLED_COUNT") : new Integer(0));
                            dataObject.updateRow(row);
                        }
                    }
                    this.closeConnection(conn, ds);
                    // Writes this page's updates and inserts before the next page's DataObject is
                    // loaded.
                    DataAccess.update(dataObject);
                }
                this.logger.log(Level.INFO, "Ended updating BrowserSummary");
                // Runs after all pages and is not limited to browserList: any InstalledBrowsers
                // row with COUNT 0 is removed.
                DataAccess.delete("InstalledBrowsers", new Criteria(Column.getColumn("InstalledBrowsers", "COUNT"), Integer.valueOf(0), 0));
                this.logger.log(Level.INFO, "Successfully completed updateBrowserSummary");
            }
            catch (Exception ex) {
                this.logger.log(Level.SEVERE, "error in updating browser inv summary", ex);
            }
            finally {
                // Releases the last page's connection and data set if an exception left them open.
                this.closeConnection(conn, ds);
            }
        }
    }

    /**
     * Follows updateBrowserSummary, but over pluginList and PluginDetails, and the subquery also
     * counts links per SIGNATURE value so each plugin gets one overall signature. INSTALLED_COUNT
     * is refreshed for each matched plugin, and rows left at zero are deleted after the last page.
     */
    public void updatePluginSummary(final JSONObject object) {
        this.logger.log(Level.INFO, "Entered into updatePluginSummary");
        if (object.has("pluginList")) {
            Connection conn = null;
            DataSet ds = null;
            final RelationalAPI rapi = RelationalAPI.getInstance();
            final int limit = 1000;
            Row row = null;
            try {
                Criteria managedCri = BMPCriteria.getManagedCriteria();
                this.logger.log(Level.INFO, "Started updating PluginSummary");
                final SelectQuery countQuery = new SelectQueryImpl(Table.getTable("ResourceToPluginRel"));
                countQuery.addJoin(new Join("ResourceToPluginRel", "ManagedResourceBsp", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "MANAGED_RESOURCE_ID" }, 2));
                countQuery.addJoin(new Join("ManagedResourceBsp", "ManagedComputer", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                countQuery.addSelectColumn(new Column("ResourceToPluginRel", "INSTALLED_PLUGIN_ID"));
                final Column extn = new Column("ResourceToPluginRel", "MANAGED_RESOURCE_ID").count();
                extn.setColumnAlias("INSTALLED_COUNT");
                countQuery.addSelectColumn(extn);
                final List grpList = new ArrayList();
                grpList.add(new Column("ResourceToPluginRel", "INSTALLED_PLUGIN_ID"));
                final GroupByClause grpCls = new GroupByClause(grpList);
                countQuery.setGroupByClause(grpCls);
                // Count installs per signature state
                CaseExpression ce = new CaseExpression("SIGNATURE");
                // The CASE yields 1 only for matching rows and null otherwise, and counting skips
                // nulls, so this counts just the Signed links of each plugin.
                ce.addWhen(new Criteria(new Column("ResourceToPluginRel", "SIGNATURE"), "Signed", 0, false), 1);
                final Column signedCount = ce.count();
                signedCount.setColumnAlias("signedcount");
                countQuery.addSelectColumn(signedCount);
                ce = new CaseExpression("SIGNATURE");
                ce.addWhen(new Criteria(new Column("ResourceToPluginRel", "SIGNATURE"), "UnSigned", 0, false), 1);
                final Column unsignedCount = ce.count();
                unsignedCount.setColumnAlias("unsignedplugincount");
                countQuery.addSelectColumn(unsignedCount);
                ce = new CaseExpression("SIGNATURE");
                ce.addWhen(new Criteria(new Column("ResourceToPluginRel", "SIGNATURE"), "unknown", 0, false), 1);
                final Column unknownCount = ce.count();
                unknownCount.setColumnAlias("unknowncount");
                countQuery.addSelectColumn(unknownCount);
                final DerivedTable derivedTable = new DerivedTable("subQuery", countQuery);
                final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PluginDetails"));
                // PluginDetails.PLUGIN_ID is matched to the subquery's INSTALLED_PLUGIN_ID, so in
                // a joined row both hold the same id.
                selectQuery.addJoin(new Join(Table.getTable("PluginDetails"), derivedTable, new String[] { "PLUGIN_ID" }, new String[] { "INSTALLED_PLUGIN_ID" }, 1));
                final Column pluginIdCol = new Column("PluginDetails", "PLUGIN_ID");
                final SelectQuery existingQuery = new SelectQueryImpl(Table.getTable("PluginDetails"));
                existingQuery.addSelectColumn(Column.getColumn("PluginDetails", "PLUGIN_ID"));
                existingQuery.addSortColumn(new SortColumn(pluginIdCol, true));
                final List pluginList = object.getJSONArray("pluginList").toList();
                selectQuery.setCriteria(new Criteria(Column.getColumn("PluginDetails", "PLUGIN_ID"), pluginList.toArray(), 8));
                existingQuery.setCriteria(new Criteria(Column.getColumn("PluginDetails", "PLUGIN_ID"), pluginList.toArray(), 8));
                managedCri = managedCri.and(new Criteria(Column.getColumn("ResourceToPluginRel", "INSTALLED_PLUGIN_ID"), pluginList.toArray(), 8));
                countQuery.setCriteria(managedCri);
                // Same count-then-swap as the browser update: count is the number of PluginDetails
                // rows to page over.
                selectQuery.addSelectColumn(pluginIdCol.count());
                final int count = DBUtil.getRecordCount(selectQuery);
                selectQuery.removeSelectColumn(pluginIdCol.count());
                selectQuery.addSelectColumn(pluginIdCol);
                selectQuery.addSelectColumn(new Column("subQuery", "INSTALLED_COUNT"));
                selectQuery.addSelectColumn(new Column("subQuery", "signedcount"));
                selectQuery.addSelectColumn(new Column("subQuery", "unsignedplugincount"));
                selectQuery.addSelectColumn(new Column("subQuery", "unknowncount"));
                selectQuery.addSortColumn(new SortColumn(pluginIdCol, true));
                for (int offset = 0; offset < count; offset += limit) {
                    this.logger.log(Level.INFO, "Processing updating PluginSummary for offset {0}", offset);
                    existingQuery.setRange(new Range(offset, limit));
                    final DataObject dataObject = DataAccess.get(existingQuery);
                    selectQuery.setRange(new Range(offset, limit));
                    conn = rapi.getConnection();
                    ds = rapi.executeQuery(selectQuery, conn);
                    while (ds.next()) {
                        // Lookup by PluginDetails.PLUGIN_ID within this page's DataObject.
                        row = dataObject.getRow("PluginDetails", new Criteria(new Column("PluginDetails", "PLUGIN_ID"), ds.getValue("PLUGIN_ID"), 0));
                        if (row == null) {
                            row = new Row("PluginDetails");
                            // Taken from the subquery column, which equals PLUGIN_ID in a joined
                            // row.
                            row.set("PLUGIN_ID", ds.getValue("INSTALLED_PLUGIN_ID"));
                            row.set("INSTALLED_COUNT", (ds.getValue("INSTALLED_COUNT") != null) ? ds.getValue("INSTALLED_COUNT") : new Integer(0));
                            // Any unsigned install marks the plugin unsigned, then any signed one marks it signed
                            if (ds.getValue("unsignedplugincount") != null && (Integer)ds.getValue("unsignedplugincount") > 0) {
                                row.set("SIGNATURE", "UnSigned");
                            }
                            else if (ds.getValue("signedcount") != null && (Integer)ds.getValue("signedcount") > 0) {
                                row.set("SIGNATURE", "Signed");
                            }
                            else {
                                // Reached when neither count is positive, including when both are
                                // null. Example: 3 installs with 0 unsigned and 0 signed give
                                // Unknown, while 1 unsigned and 2 signed give UnSigned because the
                                // unsigned test comes first.
                                row.set("SIGNATURE", "Unknown");
                            }
                            dataObject.addRow(row);
                        }
                        else {
                            row.set("INSTALLED_COUNT", (ds.getValue("INSTALLED_COUNT") != null) ? ds.getValue("INSTALLED_COUNT") : new Integer(0));
                            // The Integer casts expect the counts to come back as Integer; any
                            // other numeric type throws ClassCastException, which the catch below
                            // logs.
                            if (ds.getValue("unsignedplugincount") != null && (Integer)ds.getValue("unsignedplugincount") > 0) {
                                row.set("SIGNATURE", "UnSigned");
                            }
                            else if (ds.getValue("signedcount") != null && (Integer)ds.getValue("signedcount") > 0) {
                                row.set("SIGNATURE", "Signed");
                            }
                            else {
                                row.set("SIGNATURE", "Unknown");
                            }
                            dataObject.updateRow(row);
                        }
                    }
                    this.closeConnection(conn, ds);
                    DataAccess.update(dataObject);
                }
                this.logger.log(Level.INFO, "Ended updating PluginSummary");
                // Cleanup over the whole table: every PluginDetails row with INSTALLED_COUNT 0 is
                // deleted, not only those in pluginList.
                DataAccess.delete("PluginDetails", new Criteria(Column.getColumn("PluginDetails", "INSTALLED_COUNT"), Integer.valueOf(0), 0));
                this.logger.log(Level.INFO, "Successfully completed updatePluginSummary");
            }
            catch (Exception ex) {
                this.logger.log(Level.SEVERE, "error in updating plugin inv summary", ex);
            }
            finally {
                this.closeConnection(conn, ds);
            }
        }
    }

    /**
     * Follows updateBrowserSummary for extnList, but takes catalog ids from ExtensionDetails and
     * writes counts into the separate ExtensionSummary table, adding a summary row for any id that
     * has none.
     */
    public void updateExtensionSummary(final JSONObject object) {
        this.logger.log(Level.INFO, "Entered into updateExtensionSummary");
        if (object.has("extnList")) {
            Connection conn = null;
            DataSet ds = null;
            final RelationalAPI rapi = RelationalAPI.getInstance();
            final int limit = 1000;
            Row row = null;
            try {
                Criteria managedCri = BMPCriteria.getManagedCriteria();
                this.logger.log(Level.INFO, "Started updating ExtensionSummary");
                final SelectQuery countQuery = new SelectQueryImpl(Table.getTable("ResourceToExtensions"));
                countQuery.addJoin(new Join("ResourceToExtensions", "ManagedResourceBsp", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "MANAGED_RESOURCE_ID" }, 2));
                countQuery.addJoin(new Join("ManagedResourceBsp", "ManagedComputer", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                countQuery.addSelectColumn(new Column("ResourceToExtensions", "EXTENSION_ID"));
                final Column extn = new Column("ResourceToExtensions", "MANAGED_RESOURCE_ID").count();
                extn.setColumnAlias("INSTALLED_COUNT");
                countQuery.addSelectColumn(extn);
                final List grpList = new ArrayList();
                grpList.add(new Column("ResourceToExtensions", "EXTENSION_ID"));
                final GroupByClause grpCls = new GroupByClause(grpList);
                countQuery.setGroupByClause(grpCls);
                final DerivedTable derivedTable = new DerivedTable("subQuery", countQuery);
                final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExtensionDetails"));
                selectQuery.addJoin(new Join(Table.getTable("ExtensionDetails"), derivedTable, new String[] { "EXTENSION_ID" }, new String[] { "EXTENSION_ID" }, 1));
                final Column extnIdCol = new Column("ExtensionDetails", "EXTENSION_ID");
                // Existing rows are read from ExtensionSummary, paged over ExtensionDetails. Page N
                // here covers the same catalog ids as page N of selectQuery, and an id with no
                // ExtensionSummary row on that page gets a new row.
                final SelectQuery existingQuery = new SelectQueryImpl(Table.getTable("ExtensionDetails"));
                existingQuery.addJoin(new Join("ExtensionDetails", "ExtensionSummary", new String[] { "EXTENSION_ID" }, new String[] { "EXTENSION_ID" }, 1));
                existingQuery.addSelectColumn(Column.getColumn("ExtensionSummary", "EXTENSION_ID"));
                existingQuery.addSortColumn(new SortColumn(extnIdCol, true));
                final List extnList = object.getJSONArray("extnList").toList();
                selectQuery.setCriteria(new Criteria(Column.getColumn("ExtensionDetails", "EXTENSION_ID"), extnList.toArray(), 8));
                existingQuery.setCriteria(new Criteria(Column.getColumn("ExtensionDetails", "EXTENSION_ID"), extnList.toArray(), 8));
                managedCri = managedCri.and(new Criteria(Column.getColumn("ResourceToExtensions", "EXTENSION_ID"), extnList.toArray(), 8));
                countQuery.setCriteria(managedCri);
                selectQuery.addSelectColumn(extnIdCol.count());
                final int count = DBUtil.getRecordCount(selectQuery);
                selectQuery.removeSelectColumn(extnIdCol.count());
                selectQuery.addSelectColumn(extnIdCol);
                selectQuery.addSelectColumn(new Column("subQuery", "INSTALLED_COUNT"));
                selectQuery.addSortColumn(new SortColumn(extnIdCol, true));
                for (int offset = 0; offset < count; offset += limit) {
                    this.logger.log(Level.INFO, "Processing updating ExtensionSummary for offset {0}", offset);
                    existingQuery.setRange(new Range(offset, limit));
                    // Holds the ExtensionSummary rows for this page's ids; rows added to it are
                    // inserted by DataAccess.update at the end of the page.
                    final DataObject dataObject = DataAccess.get(existingQuery);
                    selectQuery.setRange(new Range(offset, limit));
                    conn = rapi.getConnection();
                    ds = rapi.executeQuery(selectQuery, conn);
                    while (ds.next()) {
                        // No ExtensionSummary row for this id on the page means a new one is added
                        // with its count.
                        row = dataObject.getRow("ExtensionSummary", new Criteria(new Column("ExtensionSummary", "EXTENSION_ID"), ds.getValue("EXTENSION_ID"), 0));
                        if (row == null) {
                            row = new Row("ExtensionSummary");
                            row.set("EXTENSION_ID", ds.getValue("EXTENSION_ID"));
                            row.set("INSTALLED_COUNT", (ds.getValue("INSTALLED_COUNT") != null) ? ds.getValue("INSTALLED_COUNT") : new Integer(0));
                            dataObject.addRow(row);
                        }
                        else {
                            row.set("INSTALLED_COUNT", (ds.getValue("INSTALLED_COUNT") != null) ? ds.getValue("INSTALLED_COUNT") : new Integer(0));
                            dataObject.updateRow(row);
                        }
                    }
                    this.closeConnection(conn, ds);
                    DataAccess.update(dataObject);
                }
                this.logger.log(Level.INFO, "Ended updating ExtensionSummary");
                // Removes every ExtensionSummary row at INSTALLED_COUNT 0 across the table;
                // ExtensionDetails rows are left in place.
                DataAccess.delete("ExtensionSummary", new Criteria(Column.getColumn("ExtensionSummary", "INSTALLED_COUNT"), Integer.valueOf(0), 0));
                this.logger.log(Level.INFO, "Successfully completed updateExtensionSummary");
            }
            catch (Exception ex) {
                this.logger.log(Level.SEVERE, "error inupdating extension inv summary", ex);
            }
            finally {
                // closeConnection already logs its own errors; the extra catch keeps this finally
                // block from throwing an Exception.
                try {
                    this.closeConnection(conn, ds);
                }
                catch (Exception ex2) {}
            }
        }
    }

    /**
     * Collects the distinct extension, plugin and browser ids linked to any of the given resource
     * ids and returns them under the keys updateInvSummary reads. Each HashSet drops repeats when
     * several resources share an id, and org.json stores a collection as a JSON array, so
     * getJSONArray works on it later. On an exception the keys already added are kept and the rest
     * are missing, so the matching updates are skipped.
     */
    public JSONObject getResourceInvDetails(final List resourceArray) {
        JSONObject json = new JSONObject();
        try {
            DataObject dataObject = DataAccess.get("ResourceToExtensions", new Criteria(new Column("ResourceToExtensions", "MANAGED_RESOURCE_ID"), resourceArray.toArray(), 8));
            Iterator itr = dataObject.getRows("ResourceToExtensions");
            HashSet<Long> hashSet = new HashSet<>();
            hashSet.addAll(DBUtil.getColumnValuesAsList(itr, "EXTENSION_ID"));
            json.put("extnList", hashSet);
            dataObject = DataAccess.get("ResourceToPluginRel", new Criteria(new Column("ResourceToPluginRel", "MANAGED_RESOURCE_ID"), resourceArray.toArray(), 8));
            itr = dataObject.getRows("ResourceToPluginRel");
            hashSet = new HashSet<>();
            hashSet.addAll(DBUtil.getColumnValuesAsList(itr, "INSTALLED_PLUGIN_ID"));
            json.put("pluginList", hashSet);
            dataObject = DataAccess.get("ResourceToBrowserRel", new Criteria(new Column("ResourceToBrowserRel", "MANAGED_RESOURCE_ID"), resourceArray.toArray(), 8));
            itr = dataObject.getRows("ResourceToBrowserRel");
            hashSet = new HashSet<>();
            hashSet.addAll(DBUtil.getColumnValuesAsList(itr, "APPLICATION_ID"));
            json.put("browserList", hashSet);
        }
        catch (Exception e) {
            this.logger.log(Level.WARNING, "Exception while getting ResourceInvDetails", e);
        }
        return json;
    }

    /**
     * Recounts summaries for the ids linked to the given resources. The ids are read before any
     * delete, which matters when isUninstall is true: once the link rows are gone the lookup would
     * find nothing and those ids would not be recounted. Example: removing the only resource with
     * extension 7 still leaves 7 in extnList, so its recount runs and finds no remaining links for
     * it. A null isUninstall throws on unboxing and is logged.
     */
    public void updateSpecificResourceInvSummary(final JSONArray resourceArray, final Boolean isUninstall) {
        try {
            final JSONObject json = this.getResourceInvDetails(resourceArray.toList());
            if (isUninstall) {
                DataAccess.delete("ResourceToExtensions", new Criteria(new Column("ResourceToExtensions", "MANAGED_RESOURCE_ID"), resourceArray.toList().toArray(), 8));
                DataAccess.delete("ResourceToPluginRel", new Criteria(new Column("ResourceToPluginRel", "MANAGED_RESOURCE_ID"), resourceArray.toList().toArray(), 8));
                DataAccess.delete("ResourceToBrowserRel", new Criteria(new Column("ResourceToBrowserRel", "MANAGED_RESOURCE_ID"), resourceArray.toList().toArray(), 8));
            }
            this.updateInvSummary(json);
        }
        catch (Exception ex) {
            this.logger.log(Level.WARNING, "Exception while updating updateSpecificResourceInvSummary", ex);
        }
    }

    /**
     * Sets one count column of the DataObject's first BSPResourceInvSummary row to zero in memory;
     * nothing reaches the database until the caller's DataAccess.update. With no such row, as for
     * a resource without a summary yet, it does nothing.
     */
    private void resetResourceCount(final DataObject dataObject, final String column) throws Exception {
        final Row row = dataObject.getRow("BSPResourceInvSummary");
        if (row != null) {
            row.set(column, new Integer(0));
            dataObject.updateRow(row);
        }
    }

    /**
     * Closes the data set before its connection and accepts nulls, so it can be called from
     * finally blocks wherever a method failed. Close errors are logged as warnings rather than
     * thrown.
     */
    private void closeConnection(final Connection conn, final DataSet ds) {
        if (ds != null) {
            try {
                ds.close();
            }
            catch (Exception ex) {
                this.logger.log(Level.WARNING, " *** Exception while closing the DS *** ", ex);
            }
        }
        if (conn != null) {
            try {
                conn.close();
            }
            catch (Exception ex) {
                this.logger.log(Level.WARNING, " *** Exception while closing the conn *** ", ex);
            }
        }
    }
}
