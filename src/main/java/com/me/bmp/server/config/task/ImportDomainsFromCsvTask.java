package com.me.bmp.server.config.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.server.webdomain.BSPCSVReader;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scheduler task queued by BulkWebDomainImport. It reads the checked copy of the uploaded CSV (one
 * distinct domain per line), creates the named group or renames the given one, adds the domains
 * in batches and makes them members of the group, keeping the group's earlier members. Progress
 * and the outcome go to the csv_progress_, csv_status_ and csv_error_ parameters of the file id.
 */
public class ImportDomainsFromCsvTask implements SchedulerExecutionInterface {

    Logger logger = Logger.getLogger("BMPProfileConfigLogger");

    private static final int BATCH_SIZE = 100;

    @Override
    public void executeTask(Properties taskProps) {
        Long customerId = (Long) taskProps.get("customer_id");
        String fileId = String.valueOf(taskProps.get("file_id"));
        String filePath = (String) taskProps.get("file_path");
        // The task runs on a scheduler thread, so the customer of the request is set for it.
        CustomerInfoThreadLocal.setCustomerId(String.valueOf(customerId));
        BufferedReader reader = null;
        try {
            WebDomainsUtil webDomainsUtil = new WebDomainsUtil();
            JSONObject groupJSON = new JSONObject();
            groupJSON.put("WEBDOMAIN_GROUP_NAME", taskProps.get("WEBDOMAIN_GROUP_NAME"));
            groupJSON.put("DESCRIPTION", taskProps.get("DESCRIPTION"));
            groupJSON.put("userId", taskProps.get("userId"));
            groupJSON.put("customer_id", customerId);
            groupJSON.put("group_id", taskProps.containsKey("webdomain-group_id") ? (Long) taskProps.get("webdomain-group_id") : -1L);
            // The group is saved first, so a name already in use fails the import before any
            // domain is added.
            Long groupId = webDomainsUtil.updateWebDomainGroup(groupJSON);

            LinkedHashSet<Long> members = new LinkedHashSet<Long>();
            Iterator mappingRows = DataAccess.get("WebDomainGroupMapping", new Criteria(Column.getColumn("WebDomainGroupMapping", "GROUP_ID"), groupId, 0)).getRows("WebDomainGroupMapping");
            members.addAll(DBUtil.getColumnValuesAsList(mappingRows, "WEB_DOMAIN_ID"));

            reader = new BufferedReader(new InputStreamReader(ApiFactoryProvider.getFileAccessAPI().getInputStream(filePath), "UTF-8"));
            BSPCSVReader csvReader = new BSPCSVReader(reader);
            int progress = 0;
            while (csvReader.hasNext) {
                List lines = csvReader.readLines(BATCH_SIZE);
                if (lines == null || lines.isEmpty()) {
                    break;
                }
                JSONArray domains = new JSONArray();
                for (Object line : lines) {
                    String domain = ((String[]) line)[0].trim();
                    if (!domain.isEmpty()) {
                        domains.put(domain);
                    }
                }
                JSONObject request = new JSONObject();
                request.put("webdomains", domains);
                request.put("user_added", true);
                request.put("customer_id", customerId);
                HashMap<String, Row> added = webDomainsUtil.addWebDomains(request);
                for (Row row : added.values()) {
                    // A full URL is a WebDomainDetails row; a "*." domain is its WebDomains row.
                    members.add((Long) row.get(row.getTableName().equals("WebDomainDetails") ? "WEB_DOMAIN_DETAILS_ID" : "WEB_DOMAIN_ID"));
                }
                progress += lines.size();
                BSPUtil.addOrUpadteBSPParamsToCustRel("csv_progress_" + fileId, String.valueOf(progress), customerId);
            }

            JSONObject groupMembers = new JSONObject();
            groupMembers.put("webdomain-group_id", groupId);
            groupMembers.put("customer_id", customerId);
            groupMembers.put("WEBDOMAIN_IDS", new JSONArray(members));
            webDomainsUtil.addorupdateWebDomainsToGroup(groupMembers);
            BSPUtil.addOrUpadteBSPParamsToCustRel("csv_status_" + fileId, "success", customerId);
            logger.log(Level.INFO, "CSV import {0}: {1} web domains imported into group {2}", new Object[]{fileId, progress, groupId});
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while importing web domains from CSV " + fileId, ex);
            BSPUtil.addOrUpadteBSPParamsToCustRel("csv_error_" + fileId, String.valueOf(ex.getMessage()), customerId);
            BSPUtil.addOrUpadteBSPParamsToCustRel("csv_status_" + fileId, "failed", customerId);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception while removing the CSV import file", ex);
            }
            CustomerInfoThreadLocal.clear();
        }
    }
}
