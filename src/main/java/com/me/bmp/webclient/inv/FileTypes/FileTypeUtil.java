package com.me.bmp.webclient.inv.FileTypes;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.api.paging.PagingUtil;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.apache.tika.Tika;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The file types offered for file type rules: the built-in ones (no customer) and those each
 * customer adds. A file type is named by its extension in lower case without the dot, as the rules
 * store it; its media type is found from the extension.
 */
public class FileTypeUtil {

    private Logger logger = Logger.getLogger("BMPConfigurationLogger");

    private Criteria customerCriteria() {
        return new Criteria(Column.getColumn("BSPFileTypes", "CUSTOMER_ID"), null, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn("BSPFileTypes", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));
    }

    /**
     * One page of the file types the current customer can use, in the order of their names. The
     * search parameter keeps those whose name or description contains it. Paging is added only when
     * some file type matches.
     */
    public JSONObject getAvailableFileTypes(JSONObject params) throws Exception {
        PagingUtil pagingUtil;
        try {
            pagingUtil = BSPAPIUtil.getNewInstance().getPagingParams(params);
        } catch (IllegalArgumentException ex) {
            throw new APIException(Response.Status.BAD_REQUEST, null, "page and limit must be positive numbers");
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("BSPFileTypes"));
        Criteria cri = customerCriteria();
        String search = params.optString("search", "");
        if (!search.isEmpty()) {
            cri = cri.and(new Criteria(Column.getColumn("BSPFileTypes", "FILE_TYPE"), search, QueryConstants.CONTAINS, false)
                    .or(new Criteria(Column.getColumn("BSPFileTypes", "DESCRIPTION"), search, QueryConstants.CONTAINS, false)));
        }
        sq.setCriteria(cri);
        sq.addSelectColumn(Column.getColumn("BSPFileTypes", "FILE_TYPE_ID").count());
        int count = DBUtil.getRecordCount(sq);
        sq.removeSelectColumn(Column.getColumn("BSPFileTypes", "FILE_TYPE_ID").count());
        sq.addSelectColumn(Column.getColumn("BSPFileTypes", "*"));
        sq.addSortColumn(new SortColumn("BSPFileTypes", "FILE_TYPE", true));
        sq.setRange(new Range(pagingUtil.getStartIndex(), pagingUtil.getLimit()));
        JSONObject response = new JSONObject();
        if (count != 0) {
            response.put("paging", pagingUtil.getPagingJSON(count));
        }
        response.put("file_types", toJSON(sq));
        return response;
    }

    /**
     * Adds the file types of "file_types" ([{"file_type": "psd", "description": "..."}]) for the
     * current customer, all or none. A name that is not 1 to 16 letters, digits, "_", "+" or "-"
     * (after an optional dot) is refused, and so is one the customer can already use or that is
     * given twice.
     */
    public JSONObject addFileTypes(JSONObject request) throws Exception {
        JSONArray fileTypes = request.optJSONArray("file_types");
        if (fileTypes == null || fileTypes.isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, null, "file_types is required");
        }
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        List<String> names = new ArrayList<>();
        DataObject dataObject = DataAccess.constructDataObject();
        Tika tika = new Tika();
        for (int i = 0; i < fileTypes.length(); i++) {
            JSONObject fileType = fileTypes.optJSONObject(i);
            String name = fileType == null ? "" : fileType.optString("file_type").trim();
            if (!name.matches("\\.?[A-Za-z0-9_+-]{1,16}")) {
                throw new APIException(Response.Status.BAD_REQUEST, null, "Invalid file type: " + name);
            }
            name = name.replaceFirst("^\\.", "").toLowerCase();
            Criteria existing = customerCriteria().and(new Criteria(Column.getColumn("BSPFileTypes", "FILE_TYPE"), name, QueryConstants.EQUAL));
            if (names.contains(name) || DBUtil.getRecordCount("BSPFileTypes", "FILE_TYPE_ID", existing) > 0) {
                throw new APIException(Response.Status.CONFLICT, null, "File type already exists: " + name);
            }
            names.add(name);
            Row row = new Row("BSPFileTypes");
            row.set("FILE_TYPE", name);
            row.set("DESCRIPTION", fileType.optString("description", name.toUpperCase() + " file"));
            row.set("MIME_TYPE", tika.detect("file." + name));
            row.set("CUSTOMER_ID", customerId);
            dataObject.addRow(row);
        }
        DataAccess.add(dataObject);
        logger.log(Level.INFO, "File types added for customer {0}: {1}", new Object[]{customerId, names});
        SelectQuery sq = new SelectQueryImpl(Table.getTable("BSPFileTypes"));
        sq.addSelectColumn(Column.getColumn("BSPFileTypes", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("BSPFileTypes", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("BSPFileTypes", "FILE_TYPE"), names.toArray(), QueryConstants.IN)));
        sq.addSortColumn(new SortColumn("BSPFileTypes", "FILE_TYPE", true));
        return new JSONObject().put("file_types", toJSON(sq));
    }

    private JSONArray toJSON(SelectQuery sq) throws Exception {
        JSONArray array = new JSONArray();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            while (ds.next()) {
                JSONObject fileType = new JSONObject();
                fileType.put("file_type_id", ds.getValue("FILE_TYPE_ID"));
                fileType.put("file_type", ds.getValue("FILE_TYPE"));
                fileType.put("description", ds.getValue("DESCRIPTION"));
                fileType.put("mime_type", ds.getValue("MIME_TYPE"));
                fileType.put("is_custom", ds.getValue("CUSTOMER_ID") != null);
                array.put(fileType);
            }
        } finally {
            new BSPUtil().closeDataSetAndConnection(ds, conn);
        }
        return array;
    }
}
