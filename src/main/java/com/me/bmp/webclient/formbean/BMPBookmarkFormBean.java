package com.me.bmp.webclient.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form bean of the managed bookmark payloads. Besides the name of the top-level folder
 * (BookmarkConfigurations) it keeps whether the bookmark bar shows (BOOKMARK_BAR_ENABLED, in
 * BookmarkGlobalSettings, -1 when not configured) and the bookmarks (BOOKMARKS, in BookmarkDetails):
 * each has a NAME and either the SITE_ID of the web domain it opens or, for a folder, its CHILDREN.
 */
public class BMPBookmarkFormBean extends BMPDefaultFormBean {

    /** A form with BOOKMARKS replaces the item's bookmarks; an unknown site is refused. */
    @Override
    public void dynaFormToDO(JSONObject multipleConfigForm, JSONObject[] dynaActionForm, DataObject dataObject) throws SyMException {
        super.dynaFormToDO(multipleConfigForm, dynaActionForm, dataObject);
        try {
            Iterator configs = dataObject.getRows("BookmarkConfigurations");
            for (JSONObject dynaForm : dynaActionForm) {
                Object itemID = ((Row) configs.next()).get("CONFIG_DATA_ITEM_ID");
                Row settings = dataObject.getRow("BookmarkGlobalSettings", new Criteria(Column.getColumn("BookmarkGlobalSettings", "CONFIG_DATA_ITEM_ID"), itemID, QueryConstants.EQUAL));
                if (settings == null) {
                    settings = new Row("BookmarkGlobalSettings");
                    settings.set("CONFIG_DATA_ITEM_ID", itemID);
                    dataObject.addRow(settings);
                }
                if (dynaForm.has("BOOKMARK_BAR_ENABLED")) {
                    settings.set("BOOKMARK_BAR_ENABLED", dynaForm.getInt("BOOKMARK_BAR_ENABLED"));
                    dataObject.updateRow(settings);
                }
                if (dynaForm.has("BOOKMARKS")) {
                    HashSet<Long> sites = new HashSet<Long>();
                    dataObject.deleteRows("BookmarkDetails", new Criteria(Column.getColumn("BookmarkDetails", "CONFIG_DATA_ITEM_ID"), itemID, QueryConstants.EQUAL));
                    addBookmarks(dataObject, dynaForm.getJSONArray("BOOKMARKS"), itemID, null, sites);
                    if (!sites.isEmpty()) {
                        new WebDomainsUtil().validateIfSitesIsFound(sites);
                    }
                }
            }
        } catch (APIException exp) {
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while saving the bookmarks", exp);
            throw new SyMException(1002, exp.getMessage(), exp);
        }
    }

    @Override
    public JSONObject DOToJSONObject(DataObject dataObject, int configId) throws SyMException {
        JSONObject response = super.DOToJSONObject(dataObject, configId);
        try {
            Row settings = dataObject.getRow("BookmarkGlobalSettings");
            if (settings != null) {
                response.put("BOOKMARK_BAR_ENABLED", settings.get("BOOKMARK_BAR_ENABLED"));
                response.put("BOOKMARKS", toForm(dataObject, null));
            }
        } catch (DataAccessException exp) {
            throw new SyMException(1002, exp.getMessage(), exp);
        }
        return response;
    }

    @Override
    public Map getTableListDetails(Integer configID) {
        Map tableDetails = super.getTableListDetails(configID);
        tableDetails.put("BookmarkGlobalSettings", "CONFIG_DATA_ITEM_ID");
        return tableDetails;
    }

    /** The copy gets the same bookmarks, under its own item. */
    @Override
    public void cloneConfigDO(Integer configID, DataObject configDOFromDB, DataObject cloneConfigDO) throws DataAccessException {
        super.cloneConfigDO(configID, configDOFromDB, cloneConfigDO);
        if (cloneConfigDO.getRow("BookmarkConfigurations") != null) {
            addBookmarks(cloneConfigDO, toForm(configDOFromDB, null), cloneConfigDO.getFirstValue("BookmarkConfigurations", "CONFIG_DATA_ITEM_ID"), null, new HashSet<Long>());
        }
    }

    /**
     * Adds a BookmarkDetails row per bookmark, in order, a folder's children under its row, and
     * collects the sites the bookmarks open.
     */
    private void addBookmarks(DataObject dataObject, JSONArray bookmarks, Object itemID, Object parentID, HashSet<Long> sites) throws DataAccessException {
        for (int i = 0; i < bookmarks.length(); i++) {
            JSONObject bookmark = bookmarks.getJSONObject(i);
            Row row = new Row("BookmarkDetails");
            row.set("CONFIG_DATA_ITEM_ID", itemID);
            row.set("BOOKMARK_NAME", bookmark.getString("NAME"));
            row.set("PARENT_BOOKMARK_ID", parentID);
            row.set("BOOKMARK_ORDER", i);
            dataObject.addRow(row);
            if (bookmark.has("SITE_ID")) {
                row.set("SITE_ID", bookmark.getLong("SITE_ID"));
                sites.add(bookmark.getLong("SITE_ID"));
            } else {
                addBookmarks(dataObject, bookmark.optJSONArray("CHILDREN", new JSONArray()), itemID, row.get("BOOKMARK_ID"), sites);
            }
        }
    }

    /** The bookmarks under the parent (the top level for null) in the form they are saved from. */
    private JSONArray toForm(DataObject dataObject, Object parentID) throws DataAccessException {
        List<Row> rows = new ArrayList<Row>();
        for (Iterator iterator = dataObject.getRows("BookmarkDetails"); iterator.hasNext();) {
            Row row = (Row) iterator.next();
            if (Objects.equals(row.get("PARENT_BOOKMARK_ID"), parentID)) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> Integer.compare((Integer) a.get("BOOKMARK_ORDER"), (Integer) b.get("BOOKMARK_ORDER")));
        JSONArray bookmarks = new JSONArray();
        for (Row row : rows) {
            JSONObject bookmark = new JSONObject().put("NAME", row.get("BOOKMARK_NAME"));
            if (row.get("SITE_ID") != null) {
                bookmark.put("SITE_ID", row.get("SITE_ID"));
            } else {
                bookmark.put("CHILDREN", toForm(dataObject, row.get("BOOKMARK_ID")));
            }
            bookmarks.put(bookmark);
        }
        return bookmarks;
    }
}
