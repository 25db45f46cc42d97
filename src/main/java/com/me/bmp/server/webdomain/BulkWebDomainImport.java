/*
 * Validates an uploaded CSV of web domains, hands the import to a background task, and reports its
 * progress. processWebDomainImport resolves the stored file and checks its size, detected content
 * type and optional group, then calls validateCSV, which rejects input that is not UTF-8, input
 * that starts with a BOM, and malformed rows, and writes the distinct domains to a per-import
 * temporary file. Totals and status are kept as per-customer params keyed by the file id, and
 * getCsvImportStatus reads them and drops them once the status is final.
 */
package com.me.bmp.server.webdomain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.Tika;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulkWebDomainImport {

    /**
     * U+FEFF is the character a UTF-8 byte order mark decodes to; isBOMPresent looks for it at the
     * start of the first line.
     */
    private static final String UTF8_BOM = "\uFEFF";
    public Logger logger = Logger.getLogger("BMPProfileConfigLogger");

    /**
     * Decodes only the first line as UTF-8, then closes the reader, which also closes the given
     * stream, so each call needs a fresh stream. An empty stream yields false.
     */
    public boolean isBOMPresent(final InputStream input) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF8"));
        boolean bomPresent = false;
        String firstLine = reader.readLine();
        if (firstLine != null && firstLine.startsWith(UTF8_BOM)) {
            bomPresent = true;
        }
        reader.close();
        return bomPresent;
    }

    /**
     * Reads the whole stream through a decoder from newDecoder, which reports malformed bytes as
     * an IOException instead of replacing them, so any invalid UTF-8 sequence yields false. The
     * stream is consumed either way.
     */
    public boolean isUTFencoding(final InputStream input) {
        boolean isUTFencoding = false;
        try {
            final BufferedReader inputReader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8.newDecoder()));
            while (inputReader.readLine() != null) {
            }
            inputReader.close();
            isUTFencoding = true;
        } catch (IOException e) {
            isUTFencoding = false;
        }
        return isUTFencoding;
    }

    /**
     * Expects WEBDOMAIN_GROUP_NAME and CSV_FILE_ID, and optionally webdomain-group_id and
     * DESCRIPTION. Every check runs before the task is scheduled, so a rejected upload starts no
     * import. The returned JSON is the status for this file id right after scheduling.
     */
    public JSONObject processWebDomainImport(final JSONObject message) throws Exception {
        final String groupName = message.getString("WEBDOMAIN_GROUP_NAME");
        final Properties taskProps = new Properties();

        final Long fileId = message.getLong("CSV_FILE_ID");
        final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        final String moduleName = "BrowserManager";
        final FileAccess fileAccess = new FileAccess();
        final String filePath = fileAccess.getFilePath(fileId, customerID, moduleName);
        if (filePath == null || filePath.isEmpty()) {
            logger.log(Level.WARNING, "File path is empty because of invalid file id");
            throw new APIException("IAM0003");
        }

        final long fileSize = ApiFactoryProvider.getFileAccessAPI().getFileSize(filePath);
        // The limit is 30 × 1024 × 1024 = 31,457,280 bytes; a file of exactly that size passes,
        // and one byte more is rejected.
        if (fileSize > 30 * 1024 * 1024) {
            throw new APIException("BSP_COM0028");
        }

        final InputStream fileInputStream = ApiFactoryProvider.getFileAccessAPI().readFile(filePath);
        Tika tika = new Tika();
        // Detection works on the stream content alone, since no file name is passed to Tika.
        final String contentType = tika.detect(fileInputStream);

        if (!(contentType.equalsIgnoreCase("text/csv") || contentType.equalsIgnoreCase("text/plain"))) {
            throw new APIException("BSP_COM0024");
        }
        // When a group id is given, it must exist before it is handed to the task; the set holds
        // just that one id.
        if (message.has("webdomain-group_id")) {
            new WebDomainsUtil().validateIfGroupIsFound(new HashSet<Long>(Arrays.asList(message.getLong("webdomain-group_id"))));
            taskProps.put("webdomain-group_id", message.getLong("webdomain-group_id"));
        }
        // Per-import path that validateCSV writes to; the scheduled task receives it through
        // taskProps.
        final String file_path = new File(System.getProperty("server.home")).getCanonicalPath() + File.separator + "api_temp_downloads" + File.separator + 
        "webdomains_" + UUID.randomUUID().toString() + ".csv";
        taskProps.put("file_path", file_path);
        taskProps.put("file_id", fileId);
        taskProps.put("WEBDOMAIN_GROUP_NAME", groupName);
        taskProps.put("DESCRIPTION", message.optString("DESCRIPTION"));
        taskProps.put("userId", DMUserHandler.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
        taskProps.put("customer_id", CustomerInfoUtil.getInstance().getCustomerId());
        final HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName", "ImportCsvFile");
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        taskInfoMap.put("poolName", "bspPool");

        int lines = 0;
        // The count-limit exceptions are thrown inside the try, so the catch also deletes the
        // temporary file for them. 1,000 distinct domains pass, 1,001 fail, and a file with none
        // fails too.
        try {
            lines = this.validateCSV(filePath, file_path);
            if (lines > 1000) {
                throw new APIException("BSP_COM0023");
            } else if (lines == 0) {
                throw new APIException("BSP_COM0027");
            }
        } catch (Exception ex) {
            ApiFactoryProvider.getFileAccessAPI().deleteFile(file_path);
            throw ex;
        }
        // Seeds csv_total_<fileId> and csv_status_<fileId>, e.g. csv_total_42 = 150.
        // getCsvImportStatus reads these back together with the progress and error keys that share
        // the same suffix.
        BSPUtil.addOrUpadteBSPParamsToCustRel("csv_total_" + String.valueOf(fileId), String.valueOf(lines), customerID);
        BSPUtil.addOrUpadteBSPParamsToCustRel("csv_status_" + String.valueOf(fileId), "in_progress", customerID);

        // The task runs later on bspPool and gets taskProps, which carry the temporary file path,
        // group data, user and customer.
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.bmp.server.config.task.ImportDomainsFromCsvTask", taskInfoMap,
                taskProps);

        JSONObject request = new JSONObject();
        request.put("summar_id", fileId);

        return getCsvImportStatus(request);
    }
    /**
     * Returns the number of distinct non-empty domains and writes them, one per line, to the
     * given temporary path. Each check opens its own stream because isBOMPresent closes the
     * stream it is given.
     */
    public int validateCSV(String filePath) throws Exception {
        final String file_path = new File(System.getProperty("server.home")).getCanonicalPath() + File.separator + "api_temp_downloads" + File.separator
                + "webdomains.csv";
        return validateCSV(filePath, file_path);
    }

    private int validateCSV(String filePath, String file_path) throws Exception {
        final InputStream inputStream = ApiFactoryProvider.getFileAccessAPI().getInputStream(filePath);
        final boolean bomPresent = isBOMPresent(ApiFactoryProvider.getFileAccessAPI().getInputStream(filePath));
        final boolean isUTFencoding = isUTFencoding(ApiFactoryProvider.getFileAccessAPI().getInputStream(filePath));
        if (!isUTFencoding || bomPresent) {
            logger.log(Level.WARNING, "encode_error CSV file not utf-8 encoded");
            throw new APIException("BSP_COM0024");
        } else {
            final InputStreamReader is = new InputStreamReader(inputStream, "UTF-8");
            final BufferedReader reader = new BufferedReader(is);
            final BSPCSVReader bspcsvReader = new BSPCSVReader(reader);
            final StringBuffer stringBuffer = new StringBuffer();
            int lines = 0;
            final HashSet<String> webdomainList = new HashSet<String>();
            try {
                // readNext copies the flag before reading, so the flag stays true after the last
                // row. The loop ends when a later readNext returns null and the else branch clears
                // the flag.
                while (bspcsvReader.hasNext) {
                    final String[] row = bspcsvReader.readNext();
                    if (row != null) {
                        // A first cell that is just a dot rejects the whole file with its own
                        // code.
                        if (row[0].equals(".")) {
                            throw new APIException("BSP_COM0025");
                        }
                        // A row with an empty first cell but further cells is rejected. A row
                        // whose only cell is empty is skipped below instead.
                        if (row[0].equals("") && row.length > 1) {
                            throw new APIException("BSP_COM0024");
                        }
                        // A multi-cell row is allowed only when its non-empty cells hold one
                        // distinct value: cells (a.com, "") and (a.com, a.com) pass, while (a.com,
                        // b.com) is rejected.
                        if (row.length > 1) {
                            final HashSet<String> list = new HashSet<String>();
                            list.addAll(Arrays.asList(row));
                            list.remove("");
                            if (list.size() > 1 || list.isEmpty()) {
                                throw new APIException("BSP_COM0024");
                            }
                        }
                        // HashSet.add returns false for a repeat, so a domain listed twice is
                        // written and counted once, at its first position.
                        if (!row[0].equals("") && webdomainList.add(row[0])) {
                            stringBuffer.append(row[0] + "\n");
                            ++lines;
                        }
                    } else {
                        bspcsvReader.hasNext = false;
                    }
                }
                // The file is written only after every row has passed, so a rejected upload writes
                // nothing here.
                ApiFactoryProvider.getFileAccessAPI().writeFile(file_path, stringBuffer.toString().getBytes());
            }
            catch(Exception ex){
                throw ex;
            }
            finally {
                if (reader != null) {
                    reader.close();
                }
            }
            return lines;
        }
    }

    /**
     * With a non-zero summar_id, returns total, progress, status and remarks for that import. A
     * missing summar_id gives 0 through optLong and takes the listing branch instead.
     */
    public JSONObject getCsvImportStatus(JSONObject request) throws DataAccessException, JSONException {
        final Long id = request.optLong("summar_id");
        final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        final JSONObject response = new JSONObject();
        if (id != null && id != 0) {
            response.put("total", BSPUtil.getBSPParamsToCustRelFromDB("csv_total_" + String.valueOf(id), customerId));
            response.put("progress", BSPUtil.getBSPParamsToCustRelFromDB("csv_progress_" + String.valueOf(id), customerId));
            // String.valueOf turns a null result into the text "null", so the comparisons below do
            // not throw.
            String status = String.valueOf(BSPUtil.getBSPParamsToCustRelFromDB("csv_status_" + String.valueOf(id), customerId));
            response.put("remarks", BSPUtil.getBSPParamsToCustRelFromDB("csv_error_" + String.valueOf(id), customerId));
            response.put("status", status);
            // A final status removes all four keys, so only the first poll that sees success or
            // failed gets the details; later polls for that id find no stored values.
            if (status.equalsIgnoreCase("success") || status.equalsIgnoreCase("failed")) {
                BSPUtil.removeBSPParamsToCustRel("csv_error_" + String.valueOf(id), customerId);
                BSPUtil.removeBSPParamsToCustRel("csv_total_" + String.valueOf(id), customerId);
                BSPUtil.removeBSPParamsToCustRel("csv_progress_" + String.valueOf(id), customerId);
                BSPUtil.removeBSPParamsToCustRel("csv_status_" + String.valueOf(id), customerId);
            }
        }
        else{
            final JSONArray jsonArr = new JSONArray();
            DataObject dO = DataAccess.get("BSPParamsToCustRel",new Criteria(Column.getColumn("BSPParamsToCustRel", "PARAM_NAME"), "csv_status_", 10 )
                                                        .and(new Criteria(Column.getColumn("BSPParamsToCustRel","CUSTOMER_ID"), customerId, 0)));
            Iterator itr = dO.getRows("BSPParamsToCustRel");
            while (itr.hasNext()) {
                final Row row = (Row) itr.next();
                final JSONObject json = new JSONObject();
                // The id is the text after the prefix: csv_status_42 splits into "" and "42", so
                // Id is the string "42".
                String[] parts = ((String) row.get("PARAM_NAME")).split("csv_status_");
                json.put("Id", parts[1]);
                json.put("status", row.get("PARAM_VALUE"));
                jsonArr.put(json);
            }
            response.put("csv_details", jsonArr);
        }
        return response;
    }
}
