/*
 * Stores and reads a customer's web-domain inventory and named web-domain groups through the
 * persistence layer. A URL is split into suffix, registrable domain, subdomain and full-URL parts.
 * Each part gets a Sites row plus a WebDomains or WebDomainDetails row, and WebDomainGroupMapping
 * links parent to child as well as group to member. New Sites types carry a 64000 offset unless
 * user_added is true, and later writes subtract it from the rows they touch. Membership changes
 * and group deletion are followed by rewriting the group's JSON file and sites.json in the
 * customer's sites directory and queueing a download command; readers rebuild display URLs from
 * the joined tables.
 */
package com.me.bmp.webclient.inv.webdomains;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.bmp.domain.engine.PublicSuffixList;
import com.me.bmp.server.agent.settings.AgentSettingsHandler;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.api.paging.PagingUtil;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.command.BMPCommandRepository;
import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.bmp.server.sites.GroupListenerHandler;
import com.me.bmp.server.util.BSPMetaDataUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebDomainsUtil {

    /**
     * Logger kept for the static and instance methods; several methods also fetch the same name
     * again, while the two validators at the end log to a different logger.
     */
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("BMPInventoryLogger");

    /**
     * The site type codes are single bits, so getSiteTypeCriteria can take their sums as masks: 6
     * is 2 plus 4 and selects types 2 and 4. A new Sites row uses one of these, plus 64000 when
     * the request is not user-added, e.g. a new subdomain becomes 64004.
     */
    public static int tldTYPE = 1;
    public static int domainTYPE = 2;
    public static int subdomainTYPE = 4;
    public static int fullyDEFINEDURLTYPE = 8;
    public static final int WEBDOMAIN_FOLDER_TYPE = 0x80;

    /**
     * The four web types in the order the parsers build them, from suffix down to full URL.
     */
    public static final int[] WEBDOMAINS_TYPE = {
        tldTYPE,
        domainTYPE,
        subdomainTYPE,
        fullyDEFINEDURLTYPE
    };

    /**
     * Request key read in upper case; updateWebDomainGroup caps the name at 50 characters and
     * DESCRIPTION at 100, and isGroupNameAvailable looks the name up.
     */
    private static final String WEBDOMAIN_GROUP_NAME = "WEBDOMAIN_GROUP_NAME";
    private static final String DESCRIPTION = "DESCRIPTION";
    /**
     * Pattern.matches needs the whole input to match and (.*) spans anything, so this is true
     * exactly when the text contains a '?': "a.com/x?y=1" matches and "a.com/x" does not.
     */
    private static final String QUERY_STRING_PATTERN = "(.*)(\\?)(.*)";
    private static final String IPADDRESS_PATTERN
            = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])(:[\\d]{1,5})?$";

    /**
     * Directory for the per-group JSON files and sites.json: the customer's client-data directory
     * followed by the separator and "sites". Both file writers and deleteGroup use it, so they
     * agree on the location.
     */
    public String getSiteDir(Long customerID) {
        return BSPMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator + "sites";
    }

    /**
     * Prepares an API request for updateWebDomainGroup by stamping the logged-in user id and
     * copying the external group id key into "group_id", where -1 means create. The request object
     * is changed in place, so the caller sees both added keys.
     */
    public Long addOrUpdateWebDomainGroup(JSONObject message) throws Exception {
        Long userId = null;
        try {
            userId = DMUserHandler.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
        } catch (Exception e) {
            // A failed lookup is only logged and userId stays null. org.json's put with a null
            // value removes the key, so updateWebDomainGroup then fails at getLong("userId").
            logger.log(Level.SEVERE, "UserId not available in WebDomainsUtil", e);
        }
        JSONObject requestJSON = message;

        requestJSON.put("userId", userId);
        requestJSON.put("group_id", message.optLong("webdomain-group_id", -1));

        return updateWebDomainGroup(requestJSON);
    }

    /**
     * Creates a group when "group_id" is -1 or absent, and otherwise rewrites the existing row; it
     * returns the group id either way. Checks run in this order: name length, description length,
     * customer fill-in, name uniqueness, and, for updates, existence under the current customer.
     */
    public Long updateWebDomainGroup(JSONObject requestJSON) throws Exception {
        Row r = new Row("WebDomainGroup");

        // The value is turned into text with + "" before it is measured, so a numeric name counts
        // its digits. Exactly 50 characters passes; 51 throws BSP_COM0001 with the limit as
        // argument.
        if (requestJSON.has(WEBDOMAIN_GROUP_NAME)
                && (requestJSON.opt(WEBDOMAIN_GROUP_NAME) + "").length() > 50) {
            throw new APIException("BSP_COM0001", new String[]{"50"});
        }

        if (requestJSON.has(DESCRIPTION)
                && (requestJSON.opt(DESCRIPTION) + "").length() > 100) {
            throw new APIException("BSP_COM0002", new String[]{"100"});
        }

        // A missing customer_id resolves to the current customer and is written back, because
        // isGroupNameAvailable reads it with getLong and would otherwise throw.
        Long customerId = requestJSON.optLong("customer_id", -1);
        if (customerId == -1) {
            customerId = CustomerInfoUtil.getInstance().getCustomerId();
            requestJSON.put("customer_id", customerId);
        }
        // A duplicate name within the customer is refused with BAD_REQUEST carrying the name. When
        // editing, the group's own row is excluded, so keeping the same name passes.
        if (!isGroupNameAvailable(requestJSON)) {
            throw new APIException(Response.Status.BAD_REQUEST, null, requestJSON.getString("WEBDOMAIN_GROUP_NAME"));

        }
        Long groupId = requestJSON.optLong("group_id", -1);
        // Built before the branch, but only run on the update path.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WebDomainGroup"));
        sq.setCriteria(new Criteria(new Column("WebDomainGroup", "GROUP_ID"), groupId, QueryConstants.EQUAL));
        sq.addSelectColumn(Column.getColumn("WebDomainGroup", "*"));

        // Update path: an unknown group id, or one owned by another customer, throws NOT_FOUND
        // before the row is loaded. DESCRIPTION is set with opt, so leaving it out of the request
        // stores null.
        if (groupId != -1) {
            validateIfGroupIsFound(new HashSet<Long>(Arrays.asList(groupId)));
            DataObject groupDo = BSPUtil.getPersistence().get(sq);
            r = groupDo.getFirstRow("WebDomainGroup");
            r.set("GROUP_NAME", requestJSON.getString("WEBDOMAIN_GROUP_NAME"));
            r.set("DESCRIPTION", requestJSON.opt("DESCRIPTION"));
            r.set("GROUP_ID", groupId);
            r.set("LAST_MODIFIED_BY", requestJSON.getLong("userId"));
            r.set("MODIFIED_TIME", System.currentTimeMillis());
            groupDo.updateRow(r);
            BSPUtil.getPersistence().update(groupDo);
        } else {
            // Create path: the group first gets its own Sites row of type 64 through the
            // populator, which returns the new id in "site_id" of the same request JSON. That id
            // becomes GROUP_ID, so a group id is also a Sites id.
            DataObject groupDo = BSPUtil.getPersistence().constructDataObject();

            requestJSON.put("site_type", 64);
            BMPInvDataPopulator populator = new BMPInvDataPopulator();
            populator.addNewSites(requestJSON);

            r.set("GROUP_ID", requestJSON.get("site_id"));

            r.set("GROUP_NAME", requestJSON.getString("WEBDOMAIN_GROUP_NAME"));
            r.set("DESCRIPTION", requestJSON.opt("DESCRIPTION"));
            r.set("CREATED_BY", requestJSON.getLong("userId"));
            r.set("LAST_MODIFIED_BY", requestJSON.getLong("userId"));
            r.set("CREATED_TIME", System.currentTimeMillis());
            r.set("MODIFIED_TIME", System.currentTimeMillis());
            r.set("CUSTOMER_ID", customerId);
            groupDo.addRow(r);
            BSPUtil.getPersistence().add(groupDo);
        }

        // On update this is the id passed in; on create it is the site id taken from the
        // populator.
        groupId = (Long) r.get("GROUP_ID");
        return groupId;
    }

    /**
     * Returns the id and name of one group, or an empty object when no row matches; an exception
     * during the query also leaves the object empty.
     */
    public JSONObject getGroupDetails(Long groupId) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WebDomainGroup"));
        sq.addSelectColumn(new Column("WebDomainGroup", "*"));
        sq.setCriteria(new Criteria(new Column("WebDomainGroup", "GROUP_ID"), groupId, QueryConstants.EQUAL));
        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection conn = null;
        JSONObject webdomaingroupdetails = new JSONObject();
        DataSet ds = null;
        try {

            conn = rapi.getConnection();
            ds = rapi.executeQuery(sq, conn);
            if (ds.next()) {
                webdomaingroupdetails.put("webdomain_group_id", (Long) ds.getValue("GROUP_ID"));
                webdomaingroupdetails.put("webdomain_group_name", (String) ds.getValue("GROUP_NAME"));
            }
        } catch (Exception ex) {

        } finally {
            // The connection is closed before the data set here. Each close has its own guard, so
            // a failure is logged and the other close still runs.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
        }

        return webdomaingroupdetails;

    }

    /**
     * Replaces a group's members with the ids in WEBDOMAIN_IDS and returns the group id from
     * addWebDomainsToGroup. Without that key nothing is deleted or added and -1 is returned. Any
     * exception is logged and rethrown.
     */
    public Long addorupdateWebDomainsToGroup(JSONObject json) throws Exception {
        Long groupId = json.getLong("webdomain-group_id");

        Long result = -1L;

        try {
            // The group must exist under the current customer before any change; otherwise
            // NOT_FOUND is thrown and the delete never runs.
            validateIfGroupIsFound(new HashSet<Long>(Arrays.asList(groupId)));
            DeleteQuery dq = new DeleteQueryImpl("WebDomainGroupMapping");
            Criteria cn = new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL);
            dq.setCriteria(cn);
            if (json.has("WEBDOMAIN_IDS")) {
                // The ids are checked before the delete, so a refused list leaves the members as
                // they were. The delete must come before the add, so the group ends up with
                // exactly the listed ids.
                validateIfSitesIsFound(new HashSet<Long>(JSONUtil.getInstance().convertJSONArrayTOList(json.getJSONArray("WEBDOMAIN_IDS"))));
                BSPUtil.getPersistence().delete(dq);
                // addWebDomainsToGroup adds the new mapping rows, removes the 64000 offset from
                // the listed sites and their relatives, and regenerates the group file and
                // sites.json.
                result = addWebDomainsToGroup(json);
            }

        } catch (Exception e) {
            java.util.logging.Logger.getLogger(WebDomainsUtil.class.getName()).log(Level.SEVERE, null, e);
            throw e;
        }
        return result;
    }

    /**
     * Adds member mappings for WEBDOMAIN_IDS to the group without removing the existing ones. It
     * then rewrites the group's JSON file and sites.json and notifies GroupListenerHandler; these
     * follow-up steps run even when the key is absent. It returns the group id once the mappings
     * are saved, or -1 if a non-API exception happens before that point.
     */
    public Long addWebDomainsToGroup(JSONObject json) throws JSONException, APIException {
        Long groupId = json.getLong("webdomain-group_id");
        Long result = -1L;

        try {
            DataObject dO = BSPUtil.getPersistence().constructDataObject();

            if (json.has("WEBDOMAIN_IDS")) {
                JSONArray webids = json.getJSONArray("WEBDOMAIN_IDS");

                // This deduplicated set is used for validation and for updateSiteType; the mapping
                // rows themselves come from the raw array.
                HashSet siteList = new HashSet();
                siteList.addAll(JSONUtil.getInstance().convertJSONArrayTOList(webids));
                validateIfSitesIsFound(siteList);
                WebDomainsUtil webdomainsutil = new WebDomainsUtil();
                // updateSiteType grows this set in place with the sites above each id in the
                // mapping hierarchy and removes the 64000 offset from all of them.
                webdomainsutil.updateSiteType(siteList);
                for (int i = 0; i < webids.length(); i++) {
                    Row groupMap = new Row("WebDomainGroupMapping");
                    groupMap.set("GROUP_ID", groupId);
                    // Concatenating with "" lets Long.parseLong accept ids sent either as JSON
                    // numbers or as numeric strings: 42 and "42" both give 42L.
                    groupMap.set("WEB_DOMAIN_ID", Long.parseLong("" + webids.get(i)));
                    dO.addRow(groupMap);
                }
                BSPUtil.getPersistence().add(dO);
            }

            result = groupId;

            // The files are written for the resolved customer; when customer_id is missing, the
            // current customer is used.
            Long customerId = json.optLong("customer_id", -1);
            if (customerId == -1) {
                customerId = CustomerInfoUtil.getInstance().getCustomerId();
            }
            JSONObject request = new JSONObject();
            request.put("customer_id", customerId);
            request.put("group_id", groupId);
            // Order of the follow-up steps: the group file is rewritten first, then sites.json,
            // whose step also queues the download command, and then listeners are told about the
            // group.
            addOrUpdateSitesXML(request);
            addOrUpdateSitesMetaData(customerId);
            GroupListenerHandler.getInstance().invokeGroupUpdate(request);

        } catch (APIException e) {
            // API errors, such as an unknown site, are rethrown to the caller. Any other failure
            // is only logged, and the method still returns its result.
            Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, e);
            throw e;
        } catch (Exception ex) {
            Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
        }
        return result;
    }

    /**
     * Writes <groupId>.json into the customer's sites directory as
     * {"webdomains":[{"web_domain_id":..,"web_domain_name":..}]}, one entry per mapping row of the
     * group; a group with no members gets an empty array. The argument must hold both "group_id"
     * and "customer_id".
     */
    public void addOrUpdateSitesXML(JSONObject jsonObject) throws Exception {
        Long groupId = jsonObject.getLong("group_id");
        SelectQuery domainsInGroup = new SelectQueryImpl(Table.getTable("WebDomainGroup"));
        domainsInGroup.addJoin(new Join("WebDomainGroup", "WebDomainGroupMapping", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
        domainsInGroup.setCriteria(new Criteria(new Column("WebDomainGroup", "GROUP_ID"), groupId, QueryConstants.EQUAL));
        domainsInGroup.addSelectColumn(new Column("WebDomainGroupMapping", "*"));

        DataObject domainsDO = DataAccess.get(domainsInGroup);

        JSONArray webdomains = new JSONArray();
        WebDomainsUtil webDomainsUtil = new WebDomainsUtil();
        if (domainsDO != null && !domainsDO.isEmpty()) {
            Iterator itr = domainsDO.getRows("WebDomainGroupMapping");
            List urlsIds = DBUtil.getColumnValuesAsList(itr, "WEB_DOMAIN_ID");
            // Display data for all members is fetched in one query, keyed by id.
            HashMap urls = webDomainsUtil.getWebDomains(urlsIds);
            // getColumnValuesAsList consumed the first iterator, so a fresh one is fetched for the
            // loop.
            itr = domainsDO.getRows("WebDomainGroupMapping");
            while (itr.hasNext()) {
                Row webdomainRow = (Row) itr.next();
                JSONObject temp = new JSONObject();
                temp.put("web_domain_id", webdomainRow.get("WEB_DOMAIN_ID"));
                // The name is the "url" that getWebDomains builds, e.g. "*.example.com" for a
                // domain or the full URL with path. For a member whose site type, once the offset
                // is removed, is not 2, 4 or 8, no "url" exists and getString throws
                // JSONException.
                temp.put("web_domain_name", ((JSONObject) (urls.get(((Long) webdomainRow.get("WEB_DOMAIN_ID"))))).getString("url"));
                webdomains.put(temp);
            }
        }

        JSONObject domainsJSON = new JSONObject();
        domainsJSON.put("webdomains", webdomains);
        // The file name is the group id: group 12 gives "12.json", the same name that deleteGroup
        // removes.
        String fileName = groupId + ".json";
        Long customerId = jsonObject.getLong("customer_id");
        String siteDir = getSiteDir(customerId);
        File dirFile = new File(siteDir);
        // The directory is created only when its canonical path lies under the canonical
        // client-data directory. Canonical paths resolve ".." segments, so a site directory that
        // leaves client-data is not created.
        File clientDir = new File(BSPMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "client-data" + File.separator);
        final String whiteListPath = clientDir.getCanonicalPath();
        if (dirFile.getCanonicalPath().startsWith(whiteListPath)) {
            if (!dirFile.exists()) {
                ApiFactoryProvider.getFileAccessAPI().createDirectory(siteDir);
            }
        }

        String siteXmlFilename = siteDir + File.separator + fileName;

        ApiFactoryProvider.getFileAccessAPI().writeFile(siteXmlFilename, domainsJSON.toString().getBytes());
    }

    /**
     * Rebuilds sites.json for a customer from the id and MODIFIED_TIME of each of its groups. It
     * then queues a "DoFiledownload" command for the customer's devices and stores the current
     * time under the "sites" parameter in BSPParamsToCustRel.
     */
    public void addOrUpdateSitesMetaData(Long customerId) throws Exception {
        SelectQuery domainGroup = new SelectQueryImpl(Table.getTable("WebDomainGroup"));
        domainGroup.setCriteria(new Criteria(new Column("WebDomainGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        domainGroup.addSelectColumn(new Column("WebDomainGroup", "GROUP_ID"));
        domainGroup.addSelectColumn(new Column("WebDomainGroup", "MODIFIED_TIME"));

        // Only the two selected columns are loaded, so the file lists each group with its id and
        // last modification time.
        DataObject domainsDO = DataAccess.get(domainGroup);

        String fileName = "sites.json";
        String siteDir = getSiteDir(customerId);
        File dirFile = new File(siteDir);
        File clientDir = new File(BSPMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "client-data" + File.separator);
        final String whiteListPath = clientDir.getCanonicalPath();
        if (dirFile.getCanonicalPath().startsWith(whiteListPath)) {
            if (!dirFile.exists()) {
                ApiFactoryProvider.getFileAccessAPI().createDirectory(siteDir);
            }
        }

        String siteXmlFilename = siteDir + File.separator + fileName;

        // The command is created and assigned to every device of the customer before the file is
        // written.
        Long commandID = BMPCommandRepository.getInstance().addCommand("DoFiledownload");
        BMPCommandRepository.getInstance().assignCommandToAllDevices(commandID, customerId);
        ApiFactoryProvider.getFileAccessAPI().writeFile(siteXmlFilename, Do2JsonConverter.getJsonString(domainsDO, false).getBytes());
        // Loads the customer's "sites" row from BSPParamsToCustRel.
        // AgentSettingsHandler.constructRow receives that object, the name, the current time in
        // milliseconds as text and the customer, and the result is saved with DataAccess.update.
        DataObject dataObject = DataAccess.get("BSPParamsToCustRel", new Criteria(Column.getColumn("BSPParamsToCustRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("BSPParamsToCustRel", "PARAM_NAME"), "sites", QueryConstants.EQUAL)));
        AgentSettingsHandler.constructRow(dataObject, "sites", String.valueOf(System.currentTimeMillis()), customerId);
        DataAccess.update(dataObject);

    }

    public static String getProtocol(String webdomain) {
        String regex = "(.*)://(.*)";
        String protocol = "no_protocol";
        if (Pattern.matches(regex, webdomain)) {
            protocol = webdomain.split("://")[0];
        }
        return protocol;
    }

    /**
     * Maps a scheme to its code. The match is case-sensitive, so "HTTP" and unknown schemes give
     * -1. A null argument would throw, but getProtocol never returns null.
     */
    public static int getProtocolCode(String protocol) {
        int protocolCode = -1;
        switch (protocol) {
            case "http":
                protocolCode = 1;
                break;
            case "https":
                protocolCode = 2;
                break;
            case "ftp":
                protocolCode = 4;
                break;
            case "smtp":
                protocolCode = 8;
                break;
            case "no_protocol":
                protocolCode = 3;
                break;
        }
        return protocolCode;
    }

    public static JSONObject getWebDomainDetailsFromUrl(String webdomain) throws JSONException {
        String hasProtocol = "(.*)://(.*)";
        String hasQueryPath = "(.*)(/)(.*)";
        String domain = webdomain;
        JSONObject response = new JSONObject();
        //removing protocol from the URL
        if (Pattern.matches(hasProtocol, webdomain)) {
            // Only the piece between the first and second "://" is kept, so any text after a
            // second "://" is dropped.
            domain = webdomain.split("://")[1];
        }

        //check if have query
        if (Pattern.matches(QUERY_STRING_PATTERN, domain)) {
            // Only the first two pieces are used, so "a.com?x=1?y" gives query "x=1" and the rest
            // is lost. A trailing "?" yields a single piece and no query_string.
            String[] query = domain.split("\\?");
            domain = query[0];
            if (query.length > 1) {
                response.put("query_string", query[1]);
            }
        }

        //check if it has some path
        if (Pattern.matches(hasQueryPath, domain)) {
            // Splitting drops trailing empty pieces, so "a.com/x/" gives url_path "x" and "a.com/"
            // gives no url_path at all. Inner empty pieces stay: "a.com//x" gives "/x". Rejoining
            // adds a slash after every piece, and the last slash is then removed.
            String[] path = domain.split("/");
            domain = path[0];
            StringBuilder urlPathBuilder = new StringBuilder();
            if (path.length > 1) {
                for (int i = 1; i < path.length; i++) {
                    urlPathBuilder.append(path[i] + "/");
                }
                urlPathBuilder.deleteCharAt(urlPathBuilder.length() - 1);
                response.put("url_path", urlPathBuilder.toString());
            }
        }

        String subdomain = domain;
        String tld = null;
        String domain1 = null;
        JSONObject domainDetails = new JSONObject();

        //check if have port 
        if (Pattern.matches("(.*):(.*)", domain)) {
            String[] split = domain.split(":");
            response.put("port", split[1]);
            domain = split[0];
            subdomain = domain;
        }

        if (Pattern.matches(IPADDRESS_PATTERN, webdomain)) {
            domainDetails.put("ip_address", true);
        } else {

            // A host without a dot, such as "intranet", never reaches the suffix lookup and ends
            // up with only sub_domain. tld and domain are set only when both lookups return
            // non-null.
            if (Pattern.matches("(.*)(\\.)(.*)", domain)) {
                tld = PublicSuffixList.getInstance()
                        .getPublicSuffix(domain);
                domain1 = PublicSuffixList.getInstance()
                        .getRegistrableDomain(domain);

                if (tld != null && domain1 != null) {

                    if (Pattern.matches("(.*):(.*)", domain)) {
                        String[] split = domain.split(":");
                        response.put("port", split[1]);
                        subdomain = split[0];
                    }
                    if (!Pattern.matches(hasProtocol, webdomain)) {
                        if (domain1.equalsIgnoreCase(webdomain)) {
                            subdomain = "www." + webdomain;
                        }
                    }
                    // A wildcard host such as "*.example.com" clears the subdomain, so the entry
                    // carries only domain and tld, and no sub_domain key is written.
                    if (Pattern.matches("(\\*)(\\.)(.*)", domain)) {
                        subdomain = null;
                    }
                    domainDetails.put("domain", domain1);
                    domainDetails.put("tld", tld);
                }
            }

        }

        if (subdomain != null) {
            domainDetails.put("sub_domain", subdomain);
        }
        response.put("domain_details", domainDetails);
        // The code comes from the original input: an input without a scheme gets 3, and an unknown
        // scheme gets -1.
        response.put("protocol_code", getProtocolCode(getProtocol(webdomain)));
        return response;
    }

    /**
     * Batch form of getWebDomainDetailsFromUrl, used by addWebDomains. Each parsed entry also
     * keeps its input under "inputSite". Across all inputs the method collects tldList,
     * domainList, subdomainList and intranetList, so the caller can preload existing rows with IN
     * queries. The parsing steps are the same, so the same worked examples apply.
     */
    public static JSONObject getWebDomainDetailsFromUrls(JSONArray webdomainsArr) throws JSONException {

        String hasProtocol = "(.*)://(.*)";
        String hasQueryPath = "(.*)(/)(.*)";
        HashSet tldList = new HashSet();
        HashSet domainList = new HashSet();
        HashSet subdomainList = new HashSet();
        HashSet intraNetList = new HashSet();
        JSONArray responseArr = new JSONArray();

        JSONObject jsonObject = new JSONObject();
        for (int j = 0; j < webdomainsArr.length(); j++) {

            String webdomain = webdomainsArr.getString(j);
            String domain = webdomain;
            JSONObject response = new JSONObject();
            response.put("inputSite", webdomain);

            //removing protocol from the URL
            if (Pattern.matches(hasProtocol, webdomain)) {
                domain = webdomain.split("://")[1];
            }

            //check if have query
            if (Pattern.matches(QUERY_STRING_PATTERN, domain)) {
                String[] query = domain.split("\\?");
                domain = query[0];
                if (query.length > 1) {
                    response.put("query_string", query[1]);
                }
            }

            //check if it has some path
            if (Pattern.matches(hasQueryPath, domain)) {
                String[] path = domain.split("/");
                domain = path[0];
                StringBuilder urlPathBuilder = new StringBuilder();
                if (path.length > 1) {
                    for (int i = 1; i < path.length; i++) {
                        urlPathBuilder.append(path[i] + "/");
                    }
                    urlPathBuilder.deleteCharAt(urlPathBuilder.length() - 1);
                    response.put("url_path", urlPathBuilder.toString());
                }
            }

            String subdomain = domain;
            String tld = null;
            String domain1 = null;
            JSONObject domainDetails = new JSONObject();

            //check if have port 
            if (Pattern.matches("(.*):(.*)", domain)) {
                String[] split = domain.split(":");
                response.put("port", split[1]);
                domain = split[0];
                subdomain = domain;
            }

            if (Pattern.matches(IPADDRESS_PATTERN, webdomain)) {
                domainDetails.put("ip_address", true);
            } else {
                if (Pattern.matches("(.*)(\\.)(.*)", domain)) {
                    tld = PublicSuffixList.getInstance()
                            .getPublicSuffix(domain);
                    domain1 = PublicSuffixList.getInstance()
                            .getRegistrableDomain(domain);

                    if (tld != null && domain1 != null) {

                        if (Pattern.matches("(.*):(.*)", domain)) {
                            String[] split = domain.split(":");
                            response.put("port", split[1]);
                            subdomain = split[0];
                        }
                        if (!Pattern.matches(hasProtocol, webdomain)) {
                            if (domain1.equalsIgnoreCase(webdomain)) {
                                subdomain = "www." + webdomain;
                            }
                        }
                        if (Pattern.matches("(\\*)(\\.)(.*)", domain)) {
                            subdomain = null;
                        }
                        domainDetails.put("domain", domain1);
                        domainDetails.put("tld", tld);
                        // Names, not ids, are collected here; addWebDomains uses them in IN
                        // criteria for its preload queries.
                        tldList.add(tld);
                        domainList.add(domain1);
                    }
                }
            }
            // Entries with neither tld nor domain are listed as intranet: IPv4 inputs, hosts
            // without a dot, and hosts the suffix lookup rejects. addWebDomains then preloads them
            // by name alone.
            if (!domainDetails.has("tld") && !domainDetails.has("domain")) {
                intraNetList.add(subdomain);
            }

            // Unlike the single form, sub_domain is put unconditionally. org.json's put with a
            // null value removes the key, so a wildcard entry still ends up without sub_domain,
            // while null is added to subdomainList.
            domainDetails.put("sub_domain", subdomain);
            subdomainList.add(subdomain);
            response.put("domain_details", domainDetails);
            response.put("protocol_code", WebDomainsUtil.getProtocolCode(WebDomainsUtil.getProtocol(webdomain)));
            responseArr.put(response);
        }

        jsonObject.put("webdomains", responseArr);
        jsonObject.put("tldList", tldList);
        jsonObject.put("domainList", domainList);
        jsonObject.put("intranetList", intraNetList);
        jsonObject.put("subdomainList", subdomainList);
        return jsonObject;
    }

    /**
     * Turns one parsed entry into a name criterion per level, each ANDed with the entry's
     * customer_id. A level missing from domain_details yields null, and org.json's put with null
     * leaves that key out, so callers read a criterion only for a level they checked with has.
     * addWebDomains evaluates these against rows already in memory.
     */
    public JSONObject getCriteriaFromWebdomainsDetails(JSONObject jsonObject) throws JSONException {
        Criteria subdomainCriteria = null;
        Criteria domainCriteria = null;
        Criteria tld = null;
        Criteria customerCriteria = new Criteria(new Column("WebDomains", "CUSTOMER_ID"), jsonObject.getLong("customer_id"), QueryConstants.EQUAL);
        JSONObject domainDetails = jsonObject.getJSONObject("domain_details");

        if (domainDetails.has("tld")) {
            tld = new Criteria(new Column("WebDomains", "WEB_DOMAIN_NAME"), domainDetails.getString("tld"), QueryConstants.EQUAL).and(customerCriteria);

        }

        if (domainDetails.has("domain")) {
            domainCriteria = new Criteria(new Column("WebDomains", "WEB_DOMAIN_NAME"), domainDetails.getString("domain"), QueryConstants.EQUAL).and(customerCriteria);
        }

        if (domainDetails.has("sub_domain")) {

            subdomainCriteria = new Criteria(new Column("WebDomains", "WEB_DOMAIN_NAME"), domainDetails.getString("sub_domain"), QueryConstants.EQUAL).and(customerCriteria);
        }

        JSONObject responseJSON = new JSONObject();
        responseJSON.put("sub_domain_criteria", subdomainCriteria);
        responseJSON.put("domain_criteria", domainCriteria);
        responseJSON.put("tld_criteria", tld);

        return responseJSON;
    }

    /**
     * Bulk insert of many inputs. It parses them all, preloads the customer's existing suffix,
     * domain, subdomain, full-URL and mapping rows in up to four queries, then finds or creates
     * every level in one WritableDataObject and saves it with a single update. It returns a map
     * from each input string to its WebDomainDetails row, or to its domain row for wildcard inputs
     * without sub_domain.
     */
    public HashMap addWebDomains(JSONObject jsonObject) throws JSONException {
        try {
            JSONArray webdomainArr = jsonObject.getJSONArray("webdomains");

            HashMap<String, Row> finalList = new HashMap<>();
            // 0 when user_added is true, otherwise 64000; this is added to the type of every Sites
            // row created below. A new subdomain gets 4 when user_added is true and 64004
            // otherwise.
            int user_added = (jsonObject.optBoolean("user_added", false) == true) ? 0 : 64000;
            Long customerId = jsonObject.optLong("customer_id", -1);
            if (customerId == -1) {
                customerId = CustomerInfoUtil.getInstance().getCustomerId();
                jsonObject.put("customer_id", customerId);
            }

            JSONObject webdomainDetails = WebDomainsUtil.getWebDomainDetailsFromUrls(webdomainArr);
            webdomainDetails.put("customer_id", customerId);
            Criteria fullyDefinedUrl = null;
            Criteria domainCriteria = null;
            Criteria tld = null;
            DataObject webDomainDo = new WritableDataObject();
            Criteria tldSitesCriteria = null;
            HashSet tldList = new HashSet();
            HashSet domainList = new HashSet();
            HashSet subdomainList = new HashSet();

            Criteria customerCriteria = new Criteria(new Column("WebDomains", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            // Preload step 1 finds existing suffix sites of type 1 or 64001 whose names appear in
            // tldList. The or is applied before the and, so the name filter covers both types.
            tldSitesCriteria = new Criteria(new Column("Sites", "SITE_TYPE"), 64001, QueryConstants.EQUAL)
                    .or(new Criteria(new Column("Sites", "SITE_TYPE"), 1, QueryConstants.EQUAL)).and(new Criteria(new Column("WebDomains", "WEB_DOMAIN_NAME"), webdomainDetails.getJSONArray("tldList").toList().toArray(), QueryConstants.IN));

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WebDomains"));
            selectQuery.addJoin(new Join("WebDomains", "Sites", new String[]{"WEB_DOMAIN_ID"}, new String[]{"SITE_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(new Column("Sites", "SITE_ID"));
            selectQuery.addSelectColumn(new Column("WebDomains", "*"));
            selectQuery.setCriteria(tldSitesCriteria.and(customerCriteria));

            webDomainDo = DataAccess.get(selectQuery);
            // The local sets hold ids, and each step's ids become the GROUP_ID filter of the next
            // step. WebDomainGroupMapping also stores parent-to-child links, with the parent site
            // in GROUP_ID.
            tldList.addAll(DBUtil.getColumnValuesAsList(webDomainDo.getRows("WebDomains"), "WEB_DOMAIN_ID"));

            // Preload step 2 finds the domains already linked under those suffixes, with their
            // link rows, filtered by the names in domainList.
            tld = new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"), tldList.toArray(), QueryConstants.IN).and(new Criteria(new Column("WebDomains", "WEB_DOMAIN_NAME"), webdomainDetails.getJSONArray("domainList").toList().toArray(), QueryConstants.IN));

            selectQuery = new SelectQueryImpl(Table.getTable("WebDomainGroupMapping"));
            selectQuery.addJoin(new Join("WebDomainGroupMapping", "WebDomains", new String[]{"WEB_DOMAIN_ID"}, new String[]{"WEB_DOMAIN_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(new Column("WebDomainGroupMapping", "*"));
            selectQuery.addSelectColumn(new Column("WebDomains", "*"));
            selectQuery.setCriteria(tld.and(customerCriteria));
            DataObject dataObject = DataAccess.get(selectQuery);
            webDomainDo.merge(dataObject);
            domainList.addAll(DBUtil.getColumnValuesAsList(dataObject.getRows("WebDomainGroupMapping"), "WEB_DOMAIN_ID"));

            // Preload step 3 loads existing subdomains under those domains. The left join with
            // WebDomainDetails also loads any full-URL rows they already have.
            domainCriteria = new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"), domainList.toArray(), QueryConstants.IN).and(new Criteria(new Column("WebDomains", "WEB_DOMAIN_NAME"), webdomainDetails.getJSONArray("subdomainList").toList().toArray(), QueryConstants.IN));

            selectQuery = new SelectQueryImpl(Table.getTable("WebDomainGroupMapping"));
            selectQuery.addJoin(new Join("WebDomainGroupMapping", "WebDomains", new String[]{"WEB_DOMAIN_ID"}, new String[]{"WEB_DOMAIN_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("WebDomains", "WebDomainDetails", new String[]{"WEB_DOMAIN_ID"}, new String[]{"WEB_DOMAIN_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(new Column("WebDomainGroupMapping", "*"));
            selectQuery.addSelectColumn(new Column("WebDomains", "*"));
            selectQuery.addSelectColumn(new Column("WebDomainDetails", "*"));
            selectQuery.setCriteria(domainCriteria.and(customerCriteria));
            dataObject = DataAccess.get(selectQuery);
            webDomainDo.merge(dataObject);
            subdomainList.addAll(DBUtil.getColumnValuesAsList(dataObject.getRows("WebDomainGroupMapping"), "WEB_DOMAIN_ID"));

            // Preload step 4 finds suffix-less hosts by name alone. The inner join with
            // WebDomainDetails loads only those that already have a full-URL row.
            if (webdomainDetails.has("intranetList") && !webdomainDetails.getJSONArray("intranetList").isEmpty()) {
                selectQuery = new SelectQueryImpl(Table.getTable("WebDomains"));
                selectQuery.addJoin(new Join("WebDomains", "WebDomainDetails", new String[]{"WEB_DOMAIN_ID"}, new String[]{"WEB_DOMAIN_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("WebDomains", "Sites", new String[]{"WEB_DOMAIN_ID"}, new String[]{"SITE_ID"}, Join.INNER_JOIN));
                selectQuery.addSelectColumn(new Column("WebDomains", "*"));
                selectQuery.addSelectColumn(new Column("WebDomainDetails", "*"));
                selectQuery.setCriteria(new Criteria(new Column("WebDomains", "WEB_DOMAIN_NAME"), webdomainDetails.getJSONArray("intranetList").toList().toArray(), QueryConstants.IN).and(customerCriteria));

                dataObject = DataAccess.get(selectQuery);
                webDomainDo.merge(dataObject);
            }

            // Second pass over the parsed entries. Every lookup below runs against webDomainDo in
            // memory, so a row created for an earlier entry is found and reused by a later entry
            // with the same name.
            JSONArray webdomainsArr = webdomainDetails.getJSONArray("webdomains");
            for (int i = 0; i < webdomainsArr.length(); i++) {
                JSONObject jsonObject1 = webdomainsArr.getJSONObject(i);
                JSONObject webdomainsJSON = jsonObject1.getJSONObject("domain_details");
                jsonObject1.put("customer_id", customerId);

                JSONObject criteriaJSON = getCriteriaFromWebdomainsDetails(jsonObject1);

                if (webdomainsJSON.has("tld")) {

                    Row tldDomain = webDomainDo.getRow("WebDomains", (Criteria) criteriaJSON.get("tld_criteria"));

                    if (tldDomain == null && webdomainsJSON.has("tld")) {
                        tldDomain = new Row("WebDomains");
                        tldDomain.set("WEB_DOMAIN_NAME", webdomainsJSON.getString("tld"));
                        tldDomain.set("CUSTOMER_ID", customerId);

                        // The new Sites row has no id yet. Its SITE_ID is a UniqueValueHolder
                        // placeholder, as the check further down relies on, and copying it into
                        // WEB_DOMAIN_ID lets the single update at the end insert both rows linked.
                        // The Sites row is added first.
                        Row sitesRow = new Row("Sites");
                        sitesRow.set("SITE_TYPE", tldTYPE + user_added);

                        tldDomain.set("WEB_DOMAIN_ID", sitesRow.get("SITE_ID"));
                        webDomainDo.addRow(sitesRow);
                        webDomainDo.addRow(tldDomain);

                    }
                    jsonObject1.put("tld_row", tldDomain);
                }

                if (webdomainsJSON.has("domain")) {
                    Row domain = null;

                    domain = webDomainDo.getRow("WebDomains", (Criteria) criteriaJSON.get("domain_criteria"));
                    // A Sites row is made even when the domain already exists, but it is added to
                    // the DataObject only on the create path.
                    Row sitesRow = new Row("Sites");
                    if (domain == null) {
                        domain = new Row("WebDomains");
                        domain.set("WEB_DOMAIN_NAME", webdomainsJSON.getString("domain"));
                        domain.set("CUSTOMER_ID", customerId);

                        sitesRow.set("SITE_TYPE", domainTYPE + user_added);

                        domain.set("WEB_DOMAIN_ID", sitesRow.get("SITE_ID"));
                        webDomainDo.addRow(sitesRow);
                        webDomainDo.addRow(domain);

                    }
                    // The domain row is stored twice: domain_row for the mapping step, and
                    // result_domain for the return map of entries without sub_domain.
                    jsonObject1.put("domain_row", domain);
                    jsonObject1.put("result_domain", domain);
                }

                if (webdomainsJSON.has("sub_domain")) {
                    Row subDomain = null;

                    subDomain = webDomainDo.getRow("WebDomains", (Criteria) criteriaJSON.get("sub_domain_criteria"));
                    if (subDomain == null) {
                        subDomain = new Row("WebDomains");
                        subDomain.set("WEB_DOMAIN_NAME", webdomainsJSON.getString("sub_domain"));
                        subDomain.set("CUSTOMER_ID", customerId);

                        Row sitesRow = new Row("Sites");
                        sitesRow.set("SITE_TYPE", subdomainTYPE + user_added);

                        subDomain.set("WEB_DOMAIN_ID", sitesRow.get("SITE_ID"));
                        webDomainDo.addRow(sitesRow);
                        webDomainDo.addRow(subDomain);

                    }
                    jsonObject1.put("subdomain_row", subDomain);
                }

                if (webdomainsJSON.has("sub_domain")) {
                    Row fullDomain = null;
                    // Looked up by name alone; every WebDomains row in memory was loaded or
                    // created for this customer, so the name is enough here.
                    Row subdomainRow = webDomainDo.getRow("WebDomains", new Criteria(Column.getColumn("WebDomains", "WEB_DOMAIN_NAME"), webdomainsJSON.getString("sub_domain"), QueryConstants.EQUAL));
                    Object webdomainDetailsId = subdomainRow.get("WEB_DOMAIN_ID");
                    fullyDefinedUrl = null;
                    // A full-URL match is sought only when the subdomain already has a real id. A
                    // subdomain created in this call still holds a UniqueValueHolder, so no saved
                    // full URL can hang under it, and a new one is made.
                    if (webdomainDetailsId != null && !(webdomainDetailsId instanceof UniqueValueHolder)) {
                        fullyDefinedUrl = new Criteria(new Column("WebDomainDetails", "WEB_DOMAIN_ID"), webdomainDetailsId, QueryConstants.EQUAL);
                        fullyDefinedUrl = fullyDefinedUrl.and(new Criteria(new Column("WebDomainDetails", "URL_PATH"), jsonObject1.optString("url_path", null), QueryConstants.EQUAL));
                        fullyDefinedUrl = fullyDefinedUrl.and(new Criteria(new Column("WebDomainDetails", "URL_PARAMS"), jsonObject1.optString("query_string", null), QueryConstants.EQUAL));
                        fullyDefinedUrl = fullyDefinedUrl.and(new Criteria(new Column("WebDomainDetails", "PROTOCOL"), jsonObject1.getInt("protocol_code"), QueryConstants.EQUAL));
                        if (jsonObject1.has("port")) {
                            String portColumn;
                            if (jsonObject1.getInt("protocol_code") == 1) {
                                portColumn = "HTTP_PORT";
                            } else if (jsonObject1.optInt("protocol_code") == 2) {
                                portColumn = "HTTPS_PORT";
                            } else {
                                portColumn = "OTHER_PORT";
                            }
                            fullyDefinedUrl = fullyDefinedUrl.and(new Criteria(new Column("WebDomainDetails", portColumn), jsonObject1.getInt("port"), QueryConstants.EQUAL));
                        }
                        fullDomain = webDomainDo.getRow("WebDomainDetails", fullyDefinedUrl);
                    }

                    Row sitesRow = new Row("Sites");
                    if (fullDomain == null) {
                        fullDomain = new Row("WebDomainDetails");
                        fullDomain.set("PROTOCOL", jsonObject1.getInt("protocol_code"));
                        if (jsonObject1.has("query_string")) {

                            fullDomain.set("URL_PARAMS", jsonObject1.getString("query_string"));
                        }
                        if (jsonObject1.has("url_path")) {
                            fullDomain.set("URL_PATH", jsonObject1.getString("url_path"));
                        }

                        Row subDomain = (Row) jsonObject1.get("subdomain_row");

                        fullDomain.set("WEB_DOMAIN_ID", subDomain.get("WEB_DOMAIN_ID"));
                        int protocolCode = jsonObject1.getInt("protocol_code");
                        if (protocolCode == 1) {
                            fullDomain.set("HTTP_PORT", jsonObject1.optInt("port", 80));

                        } else if (protocolCode == 2) {
                            fullDomain.set("HTTPS_PORT", jsonObject1.optInt("port", 443));
                        }

                        sitesRow.set("SITE_TYPE", fullyDEFINEDURLTYPE + user_added);

                        // The full URL's own site id is the new Sites row's placeholder, while
                        // WEB_DOMAIN_ID points at the subdomain row.
                        fullDomain.set("WEB_DOMAIN_DETAILS_ID", sitesRow.get("SITE_ID"));
                        webDomainDo.addRow(sitesRow);
                        webDomainDo.addRow(fullDomain);
                    }
                    // Keyed by the raw input, so repeated inputs share one key and the later
                    // entry's row is kept.
                    finalList.put(jsonObject1.getString("inputSite"), fullDomain);
                    jsonObject1.put("fulldomain_row", fullDomain);

                } else {
                    // Entries without sub_domain, such as wildcard domains, map to their domain
                    // row.
                    finalList.put(jsonObject1.getString("inputSite"), (Row) jsonObject1.get("result_domain"));
                }

                Object tldDomain = jsonObject1.opt("tld_row");
                Object domain = jsonObject1.opt("domain_row");
                Object subDomain = jsonObject1.opt("subdomain_row");

                // Hierarchy links are created only when they are not already in memory. Preload
                // steps 2 and 3 brought in the existing link rows, so an existing suffix-to-domain
                // or domain-to-subdomain pair is not added twice.
                if (webdomainsJSON.has("domain")) {

                    if (tldDomain != null && domain != null) {
                        Row tldMappingRow = webDomainDo.getRow("WebDomainGroupMapping", new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"), ((Row) tldDomain).get("WEB_DOMAIN_ID"), QueryConstants.EQUAL).and(new Criteria(new Column("WebDomainGroupMapping", "WEB_DOMAIN_ID"), ((Row) domain).get("WEB_DOMAIN_ID"), QueryConstants.EQUAL)));
                        if (tldMappingRow == null) {
                            tldMappingRow = new Row("WebDomainGroupMapping");
                            tldMappingRow.set("GROUP_ID", ((Row) tldDomain).get("WEB_DOMAIN_ID"));
                            tldMappingRow.set("WEB_DOMAIN_ID", ((Row) domain).get("WEB_DOMAIN_ID"));
                            webDomainDo.addRow(tldMappingRow);
                        }
                    }
                }

                if (domain != null && subDomain != null) {

                    if (subDomain != null) {
                        Row subdomainMappingRow = webDomainDo.getRow("WebDomainGroupMapping", new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"), ((Row) domain).get("WEB_DOMAIN_ID"), QueryConstants.EQUAL).and(new Criteria(new Column("WebDomainGroupMapping", "WEB_DOMAIN_ID"), ((Row) subDomain).get("WEB_DOMAIN_ID"), QueryConstants.EQUAL)));
                        if (subdomainMappingRow == null) {
                            subdomainMappingRow = new Row("WebDomainGroupMapping");
                            subdomainMappingRow.set("GROUP_ID", ((Row) domain).get("WEB_DOMAIN_ID"));
                            subdomainMappingRow.set("WEB_DOMAIN_ID", ((Row) subDomain).get("WEB_DOMAIN_ID"));
                            webDomainDo.addRow(subdomainMappingRow);
                        }
                    }

                }

            }
            // One update writes every new Sites, WebDomains, WebDomainDetails and mapping row,
            // together with the loaded rows it holds.
            if (webDomainDo != null && !webDomainDo.isEmpty()) {
                BSPUtil.getPersistence().update(webDomainDo);
            }

            // After the save, the ids of every domain-level and full-URL row held, whether loaded
            // or new, are gathered for the offset removal.
            HashSet<Long> siteList = new HashSet<>();
            siteList.addAll(DBUtil.getColumnValuesAsList(webDomainDo.getRows("WebDomains"), "WEB_DOMAIN_ID"));
            siteList.addAll(DBUtil.getColumnValuesAsList(webDomainDo.getRows("WebDomainDetails"), "WEB_DOMAIN_DETAILS_ID"));

            // For a user add, one SQL update removes the offset from every gathered site still
            // above 64000, e.g. 64004 becomes 4. Rows created in this call already have no offset,
            // so the filter leaves them alone.
            if (user_added == 0 && siteList != null && !siteList.isEmpty()) {
                UpdateQuery updateQuery = new UpdateQueryImpl("Sites");

                Operation operation = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn("Sites", "SITE_TYPE"), new Integer(64000));
                operation.setType(4);
                updateQuery.setUpdateColumn("SITE_TYPE", operation);
                updateQuery.setCriteria(new Criteria(Column.getColumn("Sites", "SITE_ID"), siteList.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("Sites", "SITE_TYPE"), 64000, QueryConstants.GREATER_THAN)));
                DataAccess.update(updateQuery);
            }

            return finalList;

        } catch (DataAccessException ex) {
            // Only DataAccessException is translated, into APIException IAM0003; JSON errors
            // propagate as declared.
            Logger.getLogger(WebDomainsUtil.class.getName()).log(Level.SEVERE, null, ex);
            throw new APIException("IAM0003");
        }

    }

    /**
     * Adds one input and returns the id of the level asked for by "type" (default 8): 8 returns
     * the WebDomainDetails id, 4 the subdomain id, and any other value the domain id. Each level
     * is queried from the database, and each new Sites row is inserted at once by
     * BMPInvDataPopulator, which returns its id in "site_id". Example "example.com" with type 2:
     * suffix and domain rows are found or created, no subdomain is made, and the domain id is
     * returned.
     */
    public Long addWebDomain(JSONObject jsonObject) throws JSONException {

        try {
            String webdomain = jsonObject.getString("webdomain").trim();
            // encode markup in the input
            if (Pattern.matches("(.*)<(.*)>(.*)", webdomain)) {
                webdomain = IAMEncoder.encodeHTML(webdomain);
            }
            Long webdomainId = -1L;

            int type = 8;
            if (jsonObject.has("type")) {
                type = jsonObject.getInt("type");
            }

            // 0 when user_added is true, else 64000, added to each new Sites type; the offset
            // removal at the end depends on the same value.
            int user_added = (jsonObject.optBoolean("user_added", false) == true) ? 0 : 64000;

            Long customerId = jsonObject.optLong("customer_id", -1);
            if (customerId == -1) {
                customerId = CustomerInfoUtil.getInstance().getCustomerId();
                jsonObject.put("customer_id", customerId);
            }

            JSONObject webdomainDetails = getWebDomainDetailsFromUrl(webdomain);
            JSONObject webdomainsJSON = webdomainDetails.getJSONObject("domain_details");
            webdomainsJSON.put("customer_id", customerId);

            webdomainDetails.put("customer_id", customerId);

            // This variant also queries for an existing subdomain and, when one is found, adds
            // full_domain_criteria for the exact path, params, protocol and port.
            JSONObject criteriaJSON = getCriteriaFromWebdomainDetails(webdomainDetails);

            SelectQuery tldQuery = new SelectQueryImpl(Table.getTable("WebDomains"));
            tldQuery.addSelectColumn(new Column(null, "*"));

            SelectQuery domainQuery = new SelectQueryImpl(Table.getTable("WebDomains"));
            domainQuery.addSelectColumn(new Column(null, "*"));

            SelectQuery subDomainQuery = new SelectQueryImpl(Table.getTable("WebDomains"));
            subDomainQuery.addSelectColumn(new Column(null, "*"));

            SelectQuery webdomainDetailsQuery = new SelectQueryImpl(Table.getTable("WebDomains"));
            webdomainDetailsQuery.addJoin(new Join("WebDomains", "WebDomainDetails", new String[]{"WEB_DOMAIN_ID"}, new String[]{"WEB_DOMAIN_ID"}, Join.INNER_JOIN));
            webdomainDetailsQuery.addSelectColumn(new Column(null, "*"));
            DataObject webDomainDo = DataAccess.constructDataObject();

            HashSet siteList = new HashSet();
            HashSet newSiteList = new HashSet();

            if (webdomainsJSON.has("tld")) {

                // The suffix step replaces the empty DataObject with the query result, so it must
                // run first; the later steps merge into it.
                tldQuery.setCriteria((Criteria) criteriaJSON.get("tld_criteria"));
                webDomainDo = DataAccess.get(tldQuery);
                Row tldDomain = null;
                tldDomain = webDomainDo.getRow("WebDomains", (Criteria) criteriaJSON.get("tld_criteria"));
                if (tldDomain == null && webdomainsJSON.has("tld")) {
                    tldDomain = new Row("WebDomains");
                    tldDomain.set("WEB_DOMAIN_NAME", webdomainsJSON.getString("tld"));
                    tldDomain.set("CUSTOMER_ID", customerId);
                    JSONObject json = new JSONObject();
                    json.put("site_type", tldTYPE + user_added);
                    BMPInvDataPopulator populator = new BMPInvDataPopulator();
                    // The Sites row is inserted immediately, and its new id comes back in
                    // "site_id" of the same JSON.
                    populator.addNewSites(json);
                    tldDomain.set("WEB_DOMAIN_ID", json.get("site_id"));
                    webDomainDo.addRow(tldDomain);
                    // Ids created in this call are tracked so the final offset removal skips them;
                    // they already carry the right type.
                    newSiteList.add((Long) tldDomain.get("WEB_DOMAIN_ID"));
                }

                siteList.add((Long) tldDomain.get("WEB_DOMAIN_ID"));
                webdomainDetails.put("tld_row", tldDomain);
            }
            Row domain = null;
            // Levels below the suffix are built only when type reaches them: 2 or more for the
            // domain, 4 or more for the subdomain, and exactly 8 for the full URL.
            if (webdomainsJSON.has("domain") && type >= domainTYPE) {
                domainQuery.setCriteria((Criteria) criteriaJSON.get("domain_criteria"));

                DataObject domains = DataAccess.get(domainQuery);
                webDomainDo.merge(domains);
                domain = null;
                domain = webDomainDo.getRow("WebDomains", (Criteria) criteriaJSON.get("domain_criteria"));
                if (domain == null && webdomainsJSON.has("domain") && domain == null) {
                    domain = new Row("WebDomains");
                    domain.set("WEB_DOMAIN_NAME", webdomainsJSON.getString("domain"));
                    domain.set("CUSTOMER_ID", customerId);

                    JSONObject json = new JSONObject();
                    json.put("site_type", domainTYPE + user_added);
                    BMPInvDataPopulator populator = new BMPInvDataPopulator();
                    populator.addNewSites(json);
                    domain.set("WEB_DOMAIN_ID", json.get("site_id"));
                    webDomainDo.addRow(domain);
                    newSiteList.add((Long) domain.get("WEB_DOMAIN_ID"));
                }

                siteList.add((Long) domain.get("WEB_DOMAIN_ID"));
                webdomainDetails.put("domain_row", domain);
            }
            Row subDomain = null;
            if (webdomainsJSON.has("sub_domain") && type >= subdomainTYPE) {

                subDomainQuery.setCriteria((Criteria) criteriaJSON.get("sub_domain_criteria"));
                DataObject subDomains = DataAccess.get(subDomainQuery);
                webDomainDo.merge(subDomains);

                subDomain = null;
                subDomain = webDomainDo.getRow("WebDomains", (Criteria) criteriaJSON.get("sub_domain_criteria"));
                if (subDomain == null) {
                    subDomain = new Row("WebDomains");
                    subDomain.set("WEB_DOMAIN_NAME", webdomainsJSON.getString("sub_domain"));
                    subDomain.set("CUSTOMER_ID", customerId);

                    JSONObject json = new JSONObject();
                    json.put("site_type", subdomainTYPE + user_added);
                    BMPInvDataPopulator populator = new BMPInvDataPopulator();
                    populator.addNewSites(json);
                    subDomain.set("WEB_DOMAIN_ID", json.get("site_id"));
                    webDomainDo.addRow(subDomain);
                    newSiteList.add((Long) subDomain.get("WEB_DOMAIN_ID"));
                }
                siteList.add((Long) subDomain.get("WEB_DOMAIN_ID"));
                webdomainDetails.put("subdomain_row", subDomain);
            }

            // full_domain_criteria exists only when the subdomain was already stored before this
            // call; otherwise a new full-URL row is made without a lookup.
            if (webdomainsJSON.has("sub_domain") && type == fullyDEFINEDURLTYPE) {
                Row fullDomain = null;
                if (criteriaJSON.has("full_domain_criteria")) {
                    webdomainDetailsQuery.setCriteria((Criteria) criteriaJSON.get("full_domain_criteria"));
                    DataObject webdomainDetailsDo = DataAccess.get(webdomainDetailsQuery);
                    webDomainDo.merge(webdomainDetailsDo);
                    fullDomain = webDomainDo.getRow("WebDomainDetails", (Criteria) criteriaJSON.get("full_domain_criteria"));
                }

                if (fullDomain == null) {
                    fullDomain = new Row("WebDomainDetails");
                    fullDomain.set("PROTOCOL", webdomainDetails.getInt("protocol_code"));
                    if (webdomainDetails.has("query_string")) {

                        fullDomain.set("URL_PARAMS", webdomainDetails.getString("query_string"));
                    }
                    if (webdomainDetails.has("url_path")) {
                        fullDomain.set("URL_PATH", webdomainDetails.getString("url_path"));
                    }

                    Row subDomainRow = (Row) webdomainDetails.get("subdomain_row");
                    siteList.add((Long) subDomainRow.get("WEB_DOMAIN_ID"));
                    fullDomain.set("WEB_DOMAIN_ID", subDomainRow.get("WEB_DOMAIN_ID"));
                    int protocolCode = webdomainDetails.getInt("protocol_code");
                    // Defaults to 80 for http and 443 for https when no port was given; other
                    // protocols store none.
                    if (protocolCode == 1) {
                        fullDomain.set("HTTP_PORT", webdomainDetails.optInt("port", 80));
                    } else if (protocolCode == 2) {
                        fullDomain.set("HTTPS_PORT", webdomainDetails.optInt("port", 443));
                    }

                    JSONObject json = new JSONObject();
                    json.put("site_type", fullyDEFINEDURLTYPE + user_added);
                    BMPInvDataPopulator populator = new BMPInvDataPopulator();
                    populator.addNewSites(json);
                    fullDomain.set("WEB_DOMAIN_DETAILS_ID", json.get("site_id"));
                    webDomainDo.addRow(fullDomain);
                    newSiteList.add(fullDomain.get("WEB_DOMAIN_DETAILS_ID"));
                }
                webdomainDetails.put("fulldomain_row", fullDomain);
            }
            Object tldDomain = webdomainDetails.opt("tld_row");
            domain = (Row) webdomainDetails.opt("domain_row");
            subDomain = (Row) webdomainDetails.opt("subdomain_row");
            // Loads the existing link rows for this domain's pairs by OR-ing the
            // domain-to-subdomain and suffix-to-domain conditions, so the checks below can tell
            // whether a link already exists.
            Criteria mappingCriteria = null;
            if (domain != null) {

                if (subDomain != null) {
                    mappingCriteria = new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"), domain.get("WEB_DOMAIN_ID"), QueryConstants.EQUAL)
                            .and(new Criteria(new Column("WebDomainGroupMapping", "WEB_DOMAIN_ID"), subDomain.get("WEB_DOMAIN_ID"), QueryConstants.EQUAL));

                }
                if (tldDomain != null) {
                    Criteria tldCrit = new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"), ((Row) tldDomain).get("WEB_DOMAIN_ID"), QueryConstants.EQUAL)
                            .and(new Criteria(new Column("WebDomainGroupMapping", "WEB_DOMAIN_ID"), domain.get("WEB_DOMAIN_ID"), QueryConstants.EQUAL));
                    if (mappingCriteria == null) {
                        mappingCriteria = tldCrit;
                    } else {
                        mappingCriteria = mappingCriteria.or(tldCrit);
                    }
                }

            }
            SelectQuery groupMappingQuery = new SelectQueryImpl(new Table("WebDomainGroupMapping"));
            groupMappingQuery.addSelectColumn(new Column(null, "*"));
            groupMappingQuery.setCriteria(mappingCriteria);
            DataObject mappingDo = DataAccess.get(groupMappingQuery);
            webDomainDo.merge(mappingDo);

            // Creates the suffix-to-domain link only when it is missing; the mapping rows merged
            // above are what this lookup sees.
            if (webdomainsJSON.has("domain")) {

                if (tldDomain != null && domain != null) {
                    Row tldMappingRow = webDomainDo.getRow("WebDomainGroupMapping", new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"), ((Row) tldDomain).get("WEB_DOMAIN_ID"), QueryConstants.EQUAL).and(new Criteria(new Column("WebDomainGroupMapping", "WEB_DOMAIN_ID"), domain.get("WEB_DOMAIN_ID"), QueryConstants.EQUAL)));
                    if (tldMappingRow == null) {
                        tldMappingRow = new Row("WebDomainGroupMapping");
                        tldMappingRow.set("GROUP_ID", ((Row) tldDomain).get("WEB_DOMAIN_ID"));
                        tldMappingRow.set("WEB_DOMAIN_ID", domain.get("WEB_DOMAIN_ID"));
                        webDomainDo.addRow(tldMappingRow);
                    }
                }
            }

            // Creates the domain-to-subdomain link under the same rule.
            if (domain != null && subDomain != null) {

                if (subDomain != null) {
                    Row subdomainMappingRow = webDomainDo.getRow("WebDomainGroupMapping", new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"), domain.get("WEB_DOMAIN_ID"), QueryConstants.EQUAL).and(new Criteria(new Column("WebDomainGroupMapping", "WEB_DOMAIN_ID"), subDomain.get("WEB_DOMAIN_ID"), QueryConstants.EQUAL)));
                    if (subdomainMappingRow == null) {
                        subdomainMappingRow = new Row("WebDomainGroupMapping");
                        subdomainMappingRow.set("GROUP_ID", domain.get("WEB_DOMAIN_ID"));
                        subdomainMappingRow.set("WEB_DOMAIN_ID", subDomain.get("WEB_DOMAIN_ID"));
                        webDomainDo.addRow(subdomainMappingRow);
                    }
                }
            }
            // After the save, the return id is picked by type. For types 8 and 4 it is also added
            // to siteList, so an existing row at that level loses its offset.
            if (webDomainDo != null && !webDomainDo.isEmpty()) {
                BSPUtil.getPersistence().update(webDomainDo);

                if (type == fullyDEFINEDURLTYPE && webdomainDetails.has("fulldomain_row")) {
                    webdomainId = (Long) ((Row) webdomainDetails.get("fulldomain_row")).get("WEB_DOMAIN_DETAILS_ID");
                    siteList.add(webdomainId);
                } else if (type == subdomainTYPE && webdomainDetails.has("subdomain_row")) {
                    webdomainId = (Long) ((Row) webdomainDetails.get("subdomain_row")).get("WEB_DOMAIN_ID");
                    siteList.add(webdomainId);
                } else {
                    webdomainId = (Long) ((Row) webdomainDetails.get("domain_row")).get("WEB_DOMAIN_ID");
                }
            }

            // Newly created ids are dropped first. The remaining Sites rows are then loaded and,
            // for a user add, any type above 64000 loses the offset row by row, e.g. 64002 becomes
            // 2.
            siteList.removeAll(newSiteList);
            DataObject siteDo = DataAccess.get("Sites", new Criteria(Column.getColumn("Sites", "SITE_ID"), siteList.toArray(), QueryConstants.IN));
            if (user_added == 0 && siteDo != null && !siteDo.isEmpty()) {
                Iterator itr = siteDo.getRows("Sites");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    int siteType = (int) row.get("SITE_TYPE");
                    if (siteType > 64000) {
                        siteType = siteType - 64000;
                        row.set("SITE_TYPE", siteType);
                    }

                    siteDo.updateRow(row);
                }
                DataAccess.update(siteDo);
            }
            return webdomainId;

        } catch (DataAccessException ex) {
            java.util.logging.Logger.getLogger(WebDomainsUtil.class.getName()).log(Level.SEVERE, null, ex);
            throw new APIException("IAM0003");
        }

    }

    /**
     * Holds the alias name that updateSiteType uses for the second copy of WebDomainGroupMapping
     * in its self-join.
     */
    public static class WebDomainTableConstants {

        public static String subdomainTABLE = "subdomainTABLE";
    }

    public JSONObject getCriteriaFromWebdomainDetails(JSONObject jsonObject) throws JSONException {
        Criteria fullyDefinedUrl = null;
        Criteria subdomainCriteria = null;
        Criteria domainCriteria = null;
        Criteria tld = null;
        Criteria customerCriteria = new Criteria(new Column("WebDomains", "CUSTOMER_ID"), jsonObject.getLong("customer_id"), QueryConstants.EQUAL);

        JSONObject domainDetails = jsonObject.getJSONObject("domain_details");
        if (domainDetails.has("tld")) {
            tld = new Criteria(new Column("WebDomains", "WEB_DOMAIN_NAME"), domainDetails.getString("tld"), QueryConstants.EQUAL).and(customerCriteria);
        }
        if (domainDetails.has("domain")) {
            domainCriteria = new Criteria(new Column("WebDomains", "WEB_DOMAIN_NAME"), domainDetails.getString("domain"), QueryConstants.EQUAL).and(customerCriteria);
        }
        if (domainDetails.has("sub_domain")) {
            subdomainCriteria = new Criteria(new Column("WebDomains", "WEB_DOMAIN_NAME"), domainDetails.getString("sub_domain"), QueryConstants.EQUAL).and(customerCriteria);
            Long webdomainId = -1L;
            try {
                DataObject subDomainDo = DataAccess.get("WebDomains", subdomainCriteria);
                // null when the subdomain is not stored yet; the initial -1 is always overwritten
                // here.
                webdomainId = subDomainDo.isEmpty() ? null : (Long) subDomainDo.getFirstValue("WebDomains", "WEB_DOMAIN_ID");
                if (webdomainId != null && webdomainId != -1) {
                    fullyDefinedUrl = new Criteria(new Column("WebDomainDetails", "WEB_DOMAIN_ID"), webdomainId, QueryConstants.EQUAL);
                    fullyDefinedUrl = fullyDefinedUrl.and(new Criteria(new Column("WebDomainDetails", "URL_PATH"), jsonObject.optString("url_path", null), QueryConstants.EQUAL));
                    fullyDefinedUrl = fullyDefinedUrl.and(new Criteria(new Column("WebDomainDetails", "URL_PARAMS"), jsonObject.optString("query_string", null), QueryConstants.EQUAL));
                    fullyDefinedUrl = fullyDefinedUrl.and(new Criteria(new Column("WebDomainDetails", "PROTOCOL"), jsonObject.getInt("protocol_code"), QueryConstants.EQUAL));
                    if (jsonObject.has("port")) {
                        String portColumn;
                        if (jsonObject.getInt("protocol_code") == 1) {
                            portColumn = "HTTP_PORT";
                        } else if (jsonObject.optInt("protocol_code") == 2) {
                            portColumn = "HTTPS_PORT";
                        } else {
                            portColumn = "OTHER_PORT";
                        }
                        fullyDefinedUrl = fullyDefinedUrl.and(new Criteria(new Column("WebDomainDetails", portColumn), jsonObject.getInt("port"), QueryConstants.EQUAL));

                    }
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception in getting the full domain criteria", e);
            }
        }
        JSONObject responseJSON = new JSONObject();

        if (fullyDefinedUrl != null) {
            responseJSON.put("full_domain_criteria", fullyDefinedUrl);
        }

        responseJSON.put("sub_domain_criteria", subdomainCriteria);
        responseJSON.put("domain_criteria", domainCriteria);
        responseJSON.put("tld_criteria", tld);

        return responseJSON;

    }

    /**
     * Returns one page of the current customer's web entries, filtered by type (default 4) and by
     * an optional substring in search_bsp, as {"paging":..., "webdomains":[...]}. Sites is
     * left-joined to WebDomains for suffix, domain and subdomain rows, and to WebDomainDetails for
     * full URLs. Through WebDomainDetails it reaches WebDomains again under the alias "Domains",
     * which gives a full URL's host name and customer.
     */
    public JSONObject getAvailableWebDomains(JSONObject jsonObject) {
        String criteria = jsonObject.optString("search_bsp", "");
        int type = jsonObject.optInt("type", 4);
        PagingUtil pagingUtil = BSPAPIUtil.getNewInstance().getPagingParams(jsonObject);
        JSONObject response = new JSONObject();

        SelectQuery sq = new SelectQueryImpl(Table.getTable("Sites"));
        sq.addJoin(
                new Join("Sites", "WebDomains",
                        new String[]{"SITE_ID"},
                        new String[]{"WEB_DOMAIN_ID"}, Join.LEFT_JOIN));
        sq.addJoin(
                new Join("Sites", "WebDomainDetails",
                        new String[]{"SITE_ID"},
                        new String[]{"WEB_DOMAIN_DETAILS_ID"}, Join.LEFT_JOIN));
        sq.addJoin(
                new Join("WebDomainDetails", "WebDomains",
                        new String[]{"WEB_DOMAIN_ID"},
                        new String[]{"WEB_DOMAIN_ID"}, "WebDomainDetails", "Domains", Join.LEFT_JOIN));
        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        Criteria cr = null;
        if (!criteria.isEmpty()) {

            // A search starting with "*." is treated as a domain search: the prefix is cut and
            // type is forced to 2, so "*.example" searches domains containing "example".
            if (criteria.startsWith("*.")) {
                criteria = criteria.replaceFirst("\\*\\.", "");

                type = 2;
            }
            // The text is matched against WebDomains.WEB_DOMAIN_NAME, which is null for full-URL
            // rows, so a non-empty search returns only entries that have their own WebDomains row.
            cr = new Criteria(Column.getColumn("WebDomains", "WEB_DOMAIN_NAME"), criteria, QueryConstants.CONTAINS);
        }
        if (sq.getCriteria() != null) {
            if (cr != null) {
                cr = cr.and(sq.getCriteria());

            } else {
                cr = sq.getCriteria();
            }
        }

        if (cr != null) {
            // getSiteTypeCriteria adds the plain and the offset value of each type in the mask.
            cr = cr.and(getSiteTypeCriteria(type));
        } else {
            cr = getSiteTypeCriteria(type);
        }
        // A full URL has no WebDomains row of its own: its customer is that of its host, "Domains".
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        sq.setCriteria(cr.and(new Criteria(new Column("WebDomains", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .or(new Criteria(new Column("Domains", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))));

        JSONArray webDomainArray = new JSONArray();
        JSONObject pagingJSON = new JSONObject();
        try {

            // The same query first runs as a distinct count of site ids to build the paging block.
            // The count column is then swapped for the data columns, a range and a sort by name.
            sq.addSelectColumn(Column.getColumn("Sites", "SITE_ID").distinct().count());
            int count = DBUtil.getRecordCount(sq);

            // The paging block is added only when something matched.
            if (count != 0) {
                pagingJSON = pagingUtil.getPagingJSON(count);
                if (pagingJSON != null) {
                    response.put("paging", pagingJSON);
                }
            }

            sq.removeSelectColumn(Column.getColumn("Sites", "SITE_ID").distinct().count());
            sq.addSelectColumn(new Column("WebDomains", "WEB_DOMAIN_NAME"));
            sq.addSelectColumn(new Column("WebDomainDetails", "*"));
            sq.addSelectColumn(new Column("Sites", "SITE_TYPE"));
            sq.addSelectColumn(new Column("Sites", "SITE_ID"));
            sq.addSelectColumn(new Column("Domains", "WEB_DOMAIN_NAME", "DOMAIN_NAME"));
            sq.setRange(new Range(pagingUtil.getStartIndex(), pagingUtil.getLimit()));
            sq.addSortColumn(new SortColumn("WebDomains", "WEB_DOMAIN_NAME", true));
            conn = rapi.getConnection();
            ds = rapi.executeQuery(sq, conn);
            while (ds.next()) {
                JSONObject webdomaindet = new JSONObject();
                webdomaindet.put("webdomain_id", (Long) ds.getValue("SITE_ID"));
                int siteType = ((int) ds.getValue("SITE_TYPE"));
                // strip the nested-site offset to get the plain site type
                if ((siteType & 0xfa00) == 64000) {
                    // 0xfa00 equals 64000. For 64004, 64004 & 0xfa00 gives 64000 and the XOR
                    // leaves 4, while a plain 4 ANDs to 0 and stays as it is.
                    siteType = siteType ^ 0xfa00;
                }
                if (siteType == 8) {
                    // Through the join, this id is the same value as SITE_ID for the row.
                    webdomaindet.put("webdomain_id", (Long) ds.getValue("WEB_DOMAIN_DETAILS_ID"));
                    StringBuilder webdomainName = new StringBuilder();
                    int protocol_code = ((int) ds.getValue("PROTOCOL"));
                    int portVal = -1;
                    if (protocol_code == 1) {
                        webdomainName.append("http://");
                        portVal = (int) ds.getValue("HTTP_PORT");
                    } else if (protocol_code == 2) {
                        webdomainName.append("https://");
                        portVal = (int) ds.getValue("HTTPS_PORT");
                    }
                    webdomainName.append((String) ds.getValue("DOMAIN_NAME"));

                    // Ports 80 and 443 are hidden for either scheme, so http on 443 shows no port.
                    if (portVal != 80 && portVal != 443 && portVal != -1) {
                        webdomainName.append(":" + portVal);
                    }

                    // org.json's put with a null value removes the key, so the has checks below
                    // skip a null path or null params.
                    webdomaindet.put("url_path", ds.getValue("URL_PATH"));

                    webdomaindet.put("url_params", ds.getValue("URL_PARAMS"));

                    if (webdomaindet.has("url_path")) {
                        webdomainName.append("/" + webdomaindet.get("url_path"));
                    }

                    if (webdomaindet.has("url_params")) {
                        webdomainName.append("?" + webdomaindet.get("url_params"));
                    }
                    webdomaindet.put("url", webdomainName.toString());

                    // Here webdomain_name is the full string with path and params, unlike in
                    // getWebDomain and getWebDomains.
                    webdomaindet.put("webdomain_name", webdomainName.toString());

                } else if (siteType == 2) {
                    // Domains are shown with a "*." prefix in url and bare in webdomain_name.
                    webdomaindet.put("url", "*." + ds.getValue("WEB_DOMAIN_NAME"));

                    webdomaindet.put("webdomain_name", ds.getValue("WEB_DOMAIN_NAME"));

                } else if (siteType == 4) {
                    webdomaindet.put("url", ds.getValue("WEB_DOMAIN_NAME"));
                    webdomaindet.put("webdomain_name", ds.getValue("WEB_DOMAIN_NAME"));

                } else {
                    // Any other type, such as a suffix, is left out of the page even though the
                    // count may include it.
                    continue;
                }

                webDomainArray.put(webdomaindet);
            }
            response.put("webdomains", webDomainArray);
            // On success the whole response is returned. After an exception, pagingJSON is
            // returned as it stood: either empty or the bare paging block.
            pagingJSON = response;

        } catch (Exception ex) {
            Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
        
        } finally {
            if (ds != null) {

                try {
                    ds.close();
                } catch (SQLException ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
        }
        return pagingJSON;

    }

    /**
     * Turns a bit mask of the site types into an IN criterion on SITE_TYPE holding each plain
     * value and that value plus 64000; 12 gives 4, 8, 64004 and 64008. Only the listed masks are
     * handled, and any other value, such as 5 or 9, leaves the list empty.
     */
    public Criteria getSiteTypeCriteria(int type) {
        ArrayList types = new ArrayList<>();
        switch (type) {
            case 1:
                types.add(1);
                types.add(64001);
                break;
            case 2:
                types.add(2);
                types.add(64002);
                break;
            case 3:
                types.add(1);
                types.add(2);
                types.add(64001);
                types.add(64002);
                break;
            case 4:
                types.add(4);
                types.add(64004);
                break;
            case 6:
                types.add(2);
                types.add(4);
                types.add(64002);
                types.add(64004);
                break;
            case 7:
                types.add(1);
                types.add(2);
                types.add(4);
                types.add(64001);
                types.add(64002);
                types.add(64004);
                break;

            case 8:
                types.add(8);
                types.add(64008);
                break;

            case 10:
                types.add(2);
                types.add(8);
                types.add(64002);
                types.add(64008);
                break;

            case 12:
                types.add(4);
                types.add(8);
                types.add(64004);
                types.add(64008);
                break;

            case 14:
                types.add(2);
                types.add(4);
                types.add(8);
                types.add(64002);
                types.add(64004);
                types.add(64008);
                break;

            case 15:
                types.add(1);
                types.add(2);
                types.add(4);
                types.add(8);
                types.add(64001);
                types.add(64002);
                types.add(64004);
                types.add(64008);
                break;
            default:
        }

        return new Criteria(new Column("Sites", "SITE_TYPE"), types.toArray(), QueryConstants.IN);
    }

    /**
     * Returns a group's details and members for the current customer. The group is validated
     * first, so an unknown id throws NOT_FOUND; other failures are logged and returned under
     * "error". Members come from getWebDomains in HashMap order, not name order.
     */
    public JSONObject getAvailableWebDomainInGroups(Long groupId) throws JSONException {
        validateIfGroupIsFound(new HashSet<Long>(Arrays.asList(groupId)));
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WebDomainGroupMapping"));
        sq.addSelectColumn(new Column("WebDomainGroupMapping", "*"));
        sq.setCriteria(new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL));
        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection conn = null;
        SelectQuery groupDetails = new SelectQueryImpl(Table.getTable("WebDomainGroup"));
        groupDetails.setCriteria(new Criteria(new Column("WebDomainGroup", "GROUP_ID"), groupId, QueryConstants.EQUAL));
        groupDetails.addSelectColumn(new Column("WebDomainGroup", "*"));
        JSONObject temp = new JSONObject();
        DataSet ds = null;

        try {
            conn = rapi.getConnection();
            ds = rapi.executeQuery(groupDetails, conn);

            if (ds.next()) {

                temp.put("webdomain_group_id", groupId);
                temp.put("webdomain_group_name", ds.getValue("GROUP_NAME"));
                temp.put("description", ds.getValue("DESCRIPTION"));
                // User ids are turned into user names through DMUserHandler.
                temp.put("created_by", DMUserHandler.getUserName((Long) ds.getValue("CREATED_BY")));
                temp.put("created_time", ds.getValue("CREATED_TIME"));
                temp.put("last_modified_by", DMUserHandler.getUserName((Long) ds.getValue("LAST_MODIFIED_BY")));
                temp.put("last_modified_time", ds.getValue("MODIFIED_TIME"));
                // The group data set is closed before the member query runs; the finally block
                // closes it again under its own guard.
                ds.close();
                DataObject domainsDO = DataAccess.get(sq);
                Iterator itr = domainsDO.getRows("WebDomainGroupMapping");
                List urlsIds = DBUtil.getColumnValuesAsList(itr, "WEB_DOMAIN_ID");
                HashMap urls = getWebDomains(urlsIds);
                itr = urls.keySet().iterator();

                JSONArray webDomainArray = new JSONArray();
                while (itr.hasNext()) {
                    JSONObject webdomaindet = new JSONObject();
                    Long siteId = (Long) itr.next();
                    webdomaindet.put("webdomain_id", siteId);
                    // Each member's "url" becomes webdomain_name here, so full URLs include path
                    // and params. A member without a "url" makes getString throw, and the response
                    // then gets "error" instead of the list.
                    webdomaindet.put("webdomain_name", ((JSONObject) (urls.get(siteId))).getString("url"));
                    webDomainArray.put(webdomaindet);
                }
                temp.put("available_webdomains", webDomainArray);

            }
        } catch (Exception ex) {
            Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
            temp.put("error", ex.getMessage());

        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
        }
        return temp;
    }

    /**
     * Returns one page of the current customer's groups, sorted by name, as {"paging":...,
     * "webdomain-groups":[...]}. Names containing "RouterGroup" are always excluded, and "search"
     * narrows the list to names containing that text. The customer filter applies only when a
     * current customer id is available.
     */
    public JSONObject getAvailableWebDomainGroups(JSONObject message) throws JSONException {
        PagingUtil pagingUtil = BSPAPIUtil.getNewInstance().getPagingParams(message);
        JSONObject response = new JSONObject();
        String criteria = "";
        if (message.has("search")) {
            criteria = ((String) message.get("search"));
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WebDomainGroup"));
        Criteria cr = new Criteria(Column.getColumn("WebDomainGroup", "GROUP_NAME"), "RouterGroup", QueryConstants.NOT_CONTAINS);
        if (!criteria.isEmpty()) {
            cr = cr.and(new Criteria(Column.getColumn("WebDomainGroup", "GROUP_NAME"), criteria, QueryConstants.CONTAINS, false));
        }
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        if (customerId != null) {
            Criteria customerCri = new Criteria(Column.getColumn("WebDomainGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            cr = cr.and(customerCri);
        }
        sq.setCriteria(cr);
        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        JSONArray groupArray = new JSONArray();
        JSONObject pagingJSON = new JSONObject();
        try {
            // The count runs first for paging; then the count column is replaced by id and name
            // with a range and sort, as in getAvailableWebDomains.
            sq.addSelectColumn(Column.getColumn("WebDomainGroup", "GROUP_ID").distinct().count());
            int count = DBUtil.getRecordCount(sq);

            if (count != 0) {
                pagingJSON = pagingUtil.getPagingJSON(count);
                if (pagingJSON != null) {
                    response.put("paging", pagingJSON);
                }
            }
            sq.removeSelectColumn(Column.getColumn("WebDomainGroup", "GROUP_ID").distinct().count());
            sq.addSelectColumn(Column.getColumn("WebDomainGroup", "GROUP_ID"));
            sq.addSelectColumn(Column.getColumn("WebDomainGroup", "GROUP_NAME"));
            sq.setRange(new Range(pagingUtil.getStartIndex(), pagingUtil.getLimit()));
            sq.addSortColumn(new SortColumn("WebDomainGroup", "GROUP_NAME", true));
            conn = rapi.getConnection();
            ds = rapi.executeQuery(sq, conn);

            while (ds.next()) {
                JSONObject temp = new JSONObject();
                temp.put("webdomain_group_id", (Long) ds.getValue("GROUP_ID"));
                temp.put("webdomain_group_name", (String) ds.getValue("GROUP_NAME"));
                groupArray.put(temp);

            }
            response.put("webdomain-groups", groupArray);
            pagingJSON = response;

        } catch (Exception ex) {
            Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
        
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
        }

        return pagingJSON;

    }

    /**
     * Deletes a group after checking that it belongs to the current customer, then removes its
     * <groupId>.json and rebuilds sites.json, which also queues a download command. Database
     * errors are rethrown. File and metadata errors after the delete are only logged, so the group
     * stays deleted.
     */
    public void deleteGroup(Long groupId) throws DataAccessException {
        validateIfGroupIsFound(new HashSet<Long>(Arrays.asList(groupId)));
        DeleteQuery dq = new DeleteQueryImpl("WebDomainGroup");

        Criteria cr = new Criteria(Column.getColumn("WebDomainGroup", "GROUP_ID"), groupId, QueryConstants.EQUAL);

        dq.setCriteria(cr);

        try {
            BSPUtil.getPersistence().delete(dq);
        } catch (DataAccessException ex) {
            throw ex;
        }
        try {

            ApiFactoryProvider.getFileAccessAPI().deleteFile(getSiteDir((CustomerInfoUtil.getInstance().getCustomerId())) + File.separator + groupId + ".json");
            addOrUpdateSitesMetaData((CustomerInfoUtil.getInstance().getCustomerId()));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }

    }

    public JSONObject getWebDomain(Long webId) throws JSONException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Sites"));
        sq.addJoin(
                new Join("Sites", "WebDomains",
                        new String[]{"SITE_ID"},
                        new String[]{"WEB_DOMAIN_ID"}, Join.LEFT_JOIN));
        sq.addJoin(
                new Join("Sites", "WebDomainDetails",
                        new String[]{"SITE_ID"},
                        new String[]{"WEB_DOMAIN_DETAILS_ID"}, Join.LEFT_JOIN));
        // The host of a full URL comes from a second WebDomains copy aliased "webdoms" and is read
        // back as "web_name".
        sq.addJoin(
                new Join("WebDomainDetails", "WebDomains",
                        new String[]{"WEB_DOMAIN_ID"},
                        new String[]{"WEB_DOMAIN_ID"}, "WebDomainDetails", "webdoms", Join.LEFT_JOIN));
        sq.addSelectColumn(new Column("WebDomains", "WEB_DOMAIN_NAME"));
        sq.addSelectColumn(new Column("WebDomainDetails", "*"));
        Column webName = new Column("webdoms", "WEB_DOMAIN_NAME");
        webName.setColumnAlias("web_name");
        sq.addSelectColumn(webName);
        sq.addSelectColumn(new Column("Sites", "SITE_TYPE"));
        sq.addSelectColumn(new Column("Sites", "SITE_ID"));
        sq.setCriteria(new Criteria(new Column("Sites", "SITE_ID"), webId, QueryConstants.EQUAL));
        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        JSONObject webdomaindet = new JSONObject();
        try {
            conn = rapi.getConnection();
            ds = rapi.executeQuery(sq, conn);
            if (ds.next()) {
                webdomaindet.put("webdomain_id", (Long) ds.getValue("SITE_ID"));
                int siteType = ((int) ds.getValue("SITE_TYPE"));
                // strip the nested-site offset to get the plain site type
                if ((siteType & 0xfa00) == 64000) {
                    siteType = siteType ^ 0xfa00;
                }
                if (siteType == 8) {
                    StringBuilder webdomainName = new StringBuilder();
                    int protocol_code = ((int) ds.getValue("PROTOCOL"));
                    int portVal = -1;
                    if (protocol_code == 1) {
                        webdomainName.append("http://");
                        portVal = (int) ds.getValue("HTTP_PORT");
                    } else if (protocol_code == 2) {
                        webdomainName.append("https://");
                        portVal = (int) ds.getValue("HTTPS_PORT");
                    }
                    webdomainName.append((String) ds.getValue("web_name"));

                    if (portVal != 80 && portVal != 443 && portVal != -1) {
                        webdomainName.append(":" + portVal);
                    }
                    // webdomain_name is stored before path and params are appended, so it holds
                    // only scheme, host and port.
                    webdomaindet.put("webdomain_name", webdomainName.toString());

                    webdomaindet.put("url_path", ds.getValue("URL_PATH"));

                    webdomaindet.put("url_params", ds.getValue("URL_PARAMS"));

                    if (webdomaindet.has("url_path")) {
                        webdomainName.append("/" + webdomaindet.get("url_path"));
                    }
                    if (webdomaindet.has("url_params")) {
                        webdomainName.append("?" + webdomaindet.get("url_params"));
                    }
                    webdomaindet.put("url", webdomainName.toString());
                } else if (siteType == 2) {
                    webdomaindet.put("url", "*." + ds.getValue("WEB_DOMAIN_NAME"));
                    webdomaindet.put("webdomain_name", ds.getValue("WEB_DOMAIN_NAME"));
                } else if (siteType == 4) {
                    webdomaindet.put("url", ds.getValue("WEB_DOMAIN_NAME"));
                    webdomaindet.put("webdomain_name", ds.getValue("WEB_DOMAIN_NAME"));
                }
            }
            ds.close();

        } catch (SQLException | QueryConstructionException | JSONException ex) {
            webdomaindet.put("error", ex.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
        }
        return webdomaindet;
    }

    /**
     * Batch form of getWebDomain keyed by SITE_ID, used for group files and member lists. Ids not
     * found in Sites are absent from the map, and after an error the map holds the entries read so
     * far.
     */
    public HashMap<Long, JSONObject> getWebDomains(List webIds) throws JSONException {
        HashMap<Long, JSONObject> response = new HashMap<>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Sites"));
        sq.addJoin(
                new Join("Sites", "WebDomains",
                        new String[]{"SITE_ID"},
                        new String[]{"WEB_DOMAIN_ID"}, Join.LEFT_JOIN));
        sq.addJoin(
                new Join("Sites", "WebDomainDetails",
                        new String[]{"SITE_ID"},
                        new String[]{"WEB_DOMAIN_DETAILS_ID"}, Join.LEFT_JOIN));
        sq.addJoin(
                new Join("WebDomainDetails", "WebDomains",
                        new String[]{"WEB_DOMAIN_ID"},
                        new String[]{"WEB_DOMAIN_ID"}, "WebDomainDetails", "webdoms", Join.LEFT_JOIN));

        sq.addSelectColumn(new Column("WebDomains", "WEB_DOMAIN_NAME"));
        sq.addSelectColumn(new Column("WebDomainDetails", "*"));
        Column webName = new Column("webdoms", "WEB_DOMAIN_NAME");
        webName.setColumnAlias("web_name");
        sq.addSelectColumn(webName);
        sq.addSelectColumn(new Column("Sites", "SITE_TYPE"));
        sq.addSelectColumn(new Column("Sites", "SITE_ID"));
        sq.setCriteria(new Criteria(new Column("Sites", "SITE_ID"), webIds.toArray(), QueryConstants.IN));

        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;

        JSONObject webdomaindet = new JSONObject();
        try {
            conn = rapi.getConnection();
            ds = rapi.executeQuery(sq, conn);
            while (ds.next()) {
                webdomaindet = new JSONObject();
                webdomaindet.put("webdomain_id", (Long) ds.getValue("SITE_ID"));

                int siteType = ((int) ds.getValue("SITE_TYPE"));

                // strip the nested-site offset to get the plain site type
                if ((siteType & 0xfa00) == 64000) {
                    siteType = siteType ^ 0xfa00;
                }
                if (siteType == 8) {
                    StringBuilder webdomainName = new StringBuilder();
                    int protocol_code = ((int) ds.getValue("PROTOCOL"));
                    int portVal = -1;
                    if (protocol_code == 1) {
                        webdomainName.append("http://");
                        portVal = (int) ds.getValue("HTTP_PORT");
                    } else if (protocol_code == 2) {
                        webdomainName.append("https://");
                        portVal = (int) ds.getValue("HTTPS_PORT");
                    }
                    webdomainName.append((String) ds.getValue("web_name"));

                    if (portVal != 80 && portVal != 443 && portVal != -1) {
                        webdomainName.append(":" + portVal);
                    }
                    // As in getWebDomain, webdomain_name is taken before path and params are
                    // appended, while url carries them.
                    webdomaindet.put("webdomain_name", webdomainName.toString());

                    webdomaindet.put("url_path", ds.getValue("URL_PATH"));

                    webdomaindet.put("url_params", ds.getValue("URL_PARAMS"));

                    if (webdomaindet.has("url_path")) {
                        webdomainName.append("/" + webdomaindet.get("url_path"));
                    }

                    if (webdomaindet.has("url_params")) {
                        webdomainName.append("?" + webdomaindet.get("url_params"));
                    }
                    webdomaindet.put("url", webdomainName.toString());
                } else if (siteType == 2) {
                    webdomaindet.put("url", "*." + ds.getValue("WEB_DOMAIN_NAME"));
                    webdomaindet.put("webdomain_name", ds.getValue("WEB_DOMAIN_NAME"));
                } else if (siteType == 4) {
                    webdomaindet.put("url", ds.getValue("WEB_DOMAIN_NAME"));
                    webdomaindet.put("webdomain_name", ds.getValue("WEB_DOMAIN_NAME"));
                }
                // Keyed by the row's SITE_ID; for a full URL this equals its WEB_DOMAIN_DETAILS_ID
                // through the join.
                response.put((Long) ds.getValue("SITE_ID"), webdomaindet);
            }
            ds.close();

        } catch (SQLException | QueryConstructionException | JSONException ex) {
            webdomaindet.put("error", ex.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception ex) {
                    Logger.getLogger("BMPInventoryLogger").log(Level.SEVERE, null, ex);
                }
            }
        }
        return response;
    }

    /**
     * Returns true when no other group of the customer has exactly this name. optLong without a
     * default gives 0 for a missing "group_id"; 0 is not -1, so the clause then excludes group id
     * 0.
     */
    public boolean isGroupNameAvailable(JSONObject jsonObject) throws Exception {

        String name = jsonObject.getString(WEBDOMAIN_GROUP_NAME);
        Long groupId = jsonObject.optLong("group_id");
        Long customerId = jsonObject.getLong("customer_id");
        Criteria cr = new Criteria(new Column("WebDomainGroup", "GROUP_NAME"), name, QueryConstants.EQUAL).and(new Criteria(new Column("WebDomainGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        if (groupId != null && groupId != -1) {
            cr = cr.and(new Criteria(new Column("WebDomainGroup", "GROUP_ID"), groupId, QueryConstants.NOT_EQUAL));
        }
        DataObject resDO = SyMUtil.getPersistence().get("WebDomainGroup", cr);
        Object obj = null;
        obj = resDO.isEmpty() ? null : resDO.getFirstValue("WebDomainGroup", "GROUP_ID");
        if (obj == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the 64000 offset from the given sites and from the sites above them in the mapping
     * hierarchy, growing the caller's set in place. Example: full URL 900 under subdomain 500,
     * with links 300 to 500 and 100 to 300. Step one adds 500; the self-join then finds the
     * 300-to-500 row and its 100-to-300 parent, adding 300 and 100, and all four lose the offset.
     * Group ids picked up through membership rows are added too, but only types above 64000
     * change.
     */
    public void updateSiteType(HashSet siteList) throws Exception {
        //add the parent web domain ids of the listed WebDomainDetails entries to the siteList

        SelectQuery sq = new SelectQueryImpl(Table.getTable("WebDomainDetails"));
        sq.addSelectColumn(Column.getColumn("WebDomainDetails", "WEB_DOMAIN_DETAILS_ID"));
        sq.addSelectColumn(Column.getColumn("WebDomainDetails", "WEB_DOMAIN_ID"));
        sq.setCriteria(new Criteria(Column.getColumn("WebDomainDetails", "WEB_DOMAIN_DETAILS_ID"), siteList.toArray(), QueryConstants.IN));

        DataObject dO = DataAccess.get(sq);
        Iterator itr = dO.getRows("WebDomainDetails");
        List webdomainId = DBUtil.getColumnValuesAsList(itr, "WEB_DOMAIN_ID");

        siteList.addAll(webdomainId);

        //add the related domains and their parent groups from the group mapping to the siteList
        SelectQuery sQuery = new SelectQueryImpl(Table.getTable("WebDomainGroupMapping"));
        sQuery.addJoin(new Join("WebDomainGroupMapping", "WebDomainGroupMapping",
                new String[]{"GROUP_ID"}, new String[]{"WEB_DOMAIN_ID"}, "WebDomainGroupMapping", WebDomainTableConstants.subdomainTABLE, Join.LEFT_JOIN));
        // Matches links where a listed site is the child or the parent; GROUP_ID of the alias copy
        // is that parent's own parent.
        sQuery.setCriteria(new Criteria(Column.getColumn("WebDomainGroupMapping", "WEB_DOMAIN_ID"), siteList.toArray(), QueryConstants.IN)
                .or(new Criteria(Column.getColumn("WebDomainGroupMapping", "GROUP_ID"), siteList.toArray(), QueryConstants.IN)));
        sQuery.addSelectColumn(Column.getColumn("WebDomainGroupMapping", "GROUP_TO_WEB_DOMAIN"));
        sQuery.addSelectColumn(Column.getColumn("WebDomainGroupMapping", "WEB_DOMAIN_ID"));
        sQuery.addSelectColumn(Column.getColumn("WebDomainGroupMapping", "GROUP_ID"));
        sQuery.addSelectColumn(Column.getColumn(WebDomainTableConstants.subdomainTABLE, "GROUP_TO_WEB_DOMAIN"));
        sQuery.addSelectColumn(Column.getColumn(WebDomainTableConstants.subdomainTABLE, "GROUP_ID"));

        dO = DataAccess.get(sQuery);
        itr = dO.getRows("WebDomainGroupMapping");
        webdomainId = DBUtil.getColumnValuesAsList(itr, "WEB_DOMAIN_ID");
        siteList.addAll(webdomainId);
        itr = dO.getRows("WebDomainGroupMapping");
        webdomainId = DBUtil.getColumnValuesAsList(itr, "GROUP_ID");
        siteList.addAll(webdomainId);

        // Rows of the alias copy are read under the alias name.
        itr = dO.getRows(WebDomainTableConstants.subdomainTABLE);
        webdomainId = DBUtil.getColumnValuesAsList(itr, "GROUP_ID");
        siteList.addAll(webdomainId);

        UpdateQuery query = new UpdateQueryImpl("Sites");
        // Done in SQL, e.g. 64008 becomes 8; rows at or below 64000 are untouched.
        query.setCriteria(new Criteria(Column.getColumn("Sites", "SITE_ID"), siteList.toArray(), QueryConstants.IN).and((new Criteria(Column.getColumn("Sites", "SITE_TYPE"), 64000, QueryConstants.GREATER_THAN))));
        Column site_type = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn("Sites", "SITE_TYPE"), 64000);
        site_type.setType(4);
        query.setUpdateColumn("SITE_TYPE", site_type);
        DataAccess.update(query);

    }

    /**
     * Keeps only ids whose Sites row has one of the four web types, with or without the offset. On
     * an error it returns whatever was collected before it.
     */
    public HashSet getValidWebdomainList(HashSet siteList) {
        HashSet validSiteList = new HashSet();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Sites"));
            Criteria cri = new Criteria(Column.getColumn("Sites", "SITE_ID"), siteList.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("Sites", "SITE_TYPE"), new int[]{1 ,2 ,4 ,8 ,64001 ,64002 ,64004, 64008}, QueryConstants.IN));
            sq.setCriteria(cri);
            sq.addSelectColumn(Column.getColumn("Sites", "*"));
            DataObject dO = DataAccess.get(sq);
            Iterator itr = dO.getRows("Sites");
            validSiteList.addAll(DBUtil.getColumnValuesAsList(itr, "SITE_ID"));
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while geting valid site List", e);

        }
        return validSiteList;

    }

    /**
     * Returns the url strings of a group's members, such as "*.example.com" or a full URL with
     * path. If the group lookup put "error" in place of the member list, getJSONArray throws
     * JSONException.
     */
    public String[] getSiteList(Long siteId) {
        JSONArray domainsArr = getAvailableWebDomainInGroups(siteId).getJSONArray("available_webdomains");
        String[] sites = new String[domainsArr.length()];
        for (int i = 0; i < domainsArr.length(); i++) {
            sites[i] = domainsArr.getJSONObject(i).getString("webdomain_name");
        }
        return sites;
    }

    /**
     * Passes only when every id in the set is a group of the current customer; it compares the
     * count of matching rows with the set size. {5, 7} with only 5 found gives 1 against 2, which
     * throws NOT_FOUND "Groups not found". Errors other than APIException become GENERIC0005.
     */
    public void validateIfGroupIsFound(HashSet<Long> groupset) throws APIException {
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("WebDomainGroup"));
            Criteria cri = new Criteria(Column.getColumn("WebDomainGroup", "GROUP_ID"), groupset.toArray(new Long[groupset.size()]), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("WebDomainGroup", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));
            query.setCriteria(cri);
            int recordCount = DBUtil.getRecordActualCount(query, "WebDomainGroup", "GROUP_ID");
            if (recordCount != groupset.size()) {
                throw new APIException(Response.Status.NOT_FOUND, null, groupset.size() == 1 ? "Group not found" : "Groups not found");

            }
        } catch (APIException ex) {
            Logger.getLogger("BMPProfileAPILogger").log(Level.SEVERE, null, ex);
            throw ex;
        } catch (Exception ex) {
            Logger.getLogger("BMPProfileAPILogger").log(Level.SEVERE, null, ex);
            throw new APIException("GENERIC0005");
        }
    }

    /**
     * Passes when every id is either a WebDomains row of the current customer or a
     * WebDomainDetails row whose host belongs to it; the two counts are added and compared with
     * the set size. Subdomain 500 and full URL 900 count 1 plus 1 against 2 and pass. Errors other
     * than APIException become GENERIC0005.
     */
    public void validateIfSitesIsFound(HashSet<Long> siteList) throws APIException {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WebDomains"));
            query.addJoin(new Join("WebDomains", "WebDomainDetails",
                    new String[]{"WEB_DOMAIN_ID"}, new String[]{"WEB_DOMAIN_ID"}, Join.INNER_JOIN));
            Criteria cri = new Criteria(Column.getColumn("WebDomainDetails", "WEB_DOMAIN_DETAILS_ID"), siteList.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("WebDomains", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));
            query.setCriteria(cri);
            int detailsCount = DBUtil.getRecordActualCount(query, "WebDomainDetails", "WEB_DOMAIN_DETAILS_ID");
            query = new SelectQueryImpl(Table.getTable("WebDomains"));
            cri = new Criteria(Column.getColumn("WebDomains", "WEB_DOMAIN_ID"), siteList.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("WebDomains", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));
            query.setCriteria(cri);
            int domainsCount = DBUtil.getRecordActualCount(query, "WebDomains", "WEB_DOMAIN_ID");

            if (detailsCount + domainsCount != siteList.size()) {
                throw new APIException(Response.Status.NOT_FOUND, null, siteList.size() == 1 ? "Site not found" : "Sites not found");

            }
        } catch (APIException ex) {
            Logger.getLogger("BMPProfileAPILogger").log(Level.SEVERE, null, ex);
            throw ex;
        } catch (Exception ex) {
            Logger.getLogger("BMPProfileAPILogger").log(Level.SEVERE, null, ex);
            throw new APIException("GENERIC0005");
        }
    }
}
