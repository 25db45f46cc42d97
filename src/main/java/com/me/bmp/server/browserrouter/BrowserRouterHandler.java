/*
 * Publishes a saved browser-routing configuration to devices and also saves and reads back the
 * settings of each router. Publishing runs in a fixed order: the profile and collection are
 * updated, the stored configuration rows are turned into a "router_json" object, that object is
 * written as a site-list XML file and then as a JSON file, and install and remove command files
 * are written and registered for the collection. The steps share one JSONObject that each step
 * fills and the next one reads. Because of this, the XML must be built before "doc_type" is
 * stripped, and the JSON file must be written before the commands, which read the "url" and
 * "router_profile_url" keys it sets. Separately, addBrowserRouterPayload applies an edit request
 * to a caller-supplied DataObject, and getRouterSettings turns such a DataObject back into JSON.
 */
package com.me.bmp.server.browserrouter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.command.BMPCommandRepository;
import com.me.bmp.server.config.BMPConfigHandler;
import com.me.bmp.server.config.BMPConfigUtil;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.bmp.server.util.BSPMetaDataUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.JSONUtil;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.utils.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.core.Response;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds no per-call state: the only fields are the static file names and the shared instance, and
 * every method works on the JSONObject passed to it.
 */
public class BrowserRouterHandler {

    /**
     * The metadata, install and remove file names are joined with File.separator to the collection
     * directory. The two metadata names are also sent to devices as part of the install command's
     * URLs.
     */
    private static String routerMetaDataJSON = "SyncRouter.json";
    private static String routerMetaDataXML = "SyncRouter.xml";
    private static String installBrowserRouterFile = "collections.json";
    private static String removeBrowserRouterFile = "remove_collections.json";

    /**
     * Set by the first getInstance call and returned on every later call.
     */
    public static BrowserRouterHandler browserRouterHandler = null;

    /**
     * Creates the shared instance lazily the first time it is needed and returns the same object
     * afterwards.
     */
    public static BrowserRouterHandler getInstance() {
        if (browserRouterHandler == null) {
            browserRouterHandler = new BrowserRouterHandler();
        }
        return browserRouterHandler;
    }

    /**
     * The Long casts require COLLECTION_ID, PROFILE_ID and LAST_MODIFIED_BY to hold Long values.
     * JSONObject.get throws if a key is missing, and a value stored as Integer fails the cast.
     */
    public void publishBMPRouter(JSONObject routerDetails) throws Exception {

        Long collectionID = (Long) routerDetails.get("COLLECTION_ID");
        Long profileID = (Long) routerDetails.get("PROFILE_ID");
        Long modifiedUserID = (Long) routerDetails.get("LAST_MODIFIED_BY");

        JSONObject profileMap = new JSONObject();
        profileMap.put("PROFILE_ID", profileID);
        profileMap.put("LAST_MODIFIED_BY", modifiedUserID);
        // The ID returned by addOrUpdateProfile, not the one from the request, is the one linked
        // to the collection on the next line.
        profileID = BSPProfileHandler.addOrUpdateProfile(profileMap);
        BSPProfileHandler.addOrUpdateRecentPublishedProfileToCollection(profileID, collectionID);
        // Fills routerDetails with "router_json" and "site_group_ids". It throws APIException when
        // no configuration is saved, so no file is written in that case.
        getBrowserRouterDetails(routerDetails);
        // Runs while each UrlsToRoute entry still has "doc_type", which becomes the XML
        // compat-mode text.
        createXMLRouterFile(routerDetails);
        // Runs after the XML is built and before the JSON file is written, so the JSON file is
        // written from the array after this call.
        JSONUtil.removeKeyFromJSONArray(
                routerDetails.getJSONObject("router_json").getJSONArray("UrlsToRoute"),
                "doc_type");
        // Must run before addBrowserRouterCommand, which reads "url" and "router_profile_url" with
        // getString and would throw if they were absent.
        createJSONRouterFile(routerDetails);
        addBrowserRouterCommand(routerDetails);
        // The collection status is updated only after every file and command is written; an
        // exception in any earlier step skips both status updates.
        BSPProfileHandler.addOrUpdateProfileCollectionStatus(collectionID, 110);
        // The time is passed in whole seconds; for example, 5,250 ms becomes 5 after integer
        // division.
        BMPConfigHandler.addOrUpdateProfileCollectionStatus(collectionID, System.currentTimeMillis() / 1000L, 0L);
    }

    /**
     * Writes router_json to SyncRouter.json in the collection's full directory. It then records
     * the relative directory under "url" and "router_json_url" and the full directory under
     * "router_profile_url". A missing router_json makes optJSONObject return null, and toString
     * then throws NullPointerException.
     */
    public JSONObject createJSONRouterFile(JSONObject routerDetails) throws Exception {
        String bmpProfileDir = BSPMetaDataUtil.getInstance().getCollnDirFullPath(routerDetails.getLong("CUSTOMER_ID"),
                routerDetails.getLong("COLLECTION_ID"));
        String bmpProfileRelativeDirPath = BSPMetaDataUtil.getInstance().getCollnDirRelPath(routerDetails.getLong("CUSTOMER_ID"),
                routerDetails.getLong("COLLECTION_ID"));
        String url = bmpProfileRelativeDirPath;
        String fileName = bmpProfileDir + File.separator + routerMetaDataJSON;
        // getBytes() encodes with the platform default charset.
        ApiFactoryProvider.getFileAccessAPI().writeFile(fileName, routerDetails.optJSONObject("router_json").toString().getBytes());
        routerDetails.put("url", url);
        routerDetails.put("router_profile_url", bmpProfileDir);
        routerDetails.put("router_json_url", url);
        return routerDetails;
    }

    /**
     * Builds a site-list XML document with one site element for each UrlsToRoute entry whose
     * open_in is "iexplorer" or "chromiumEdge", ignoring case; other entries are skipped. The
     * document is validated and then written as SyncRouter.xml.
     */
    public JSONObject createXMLRouterFile(JSONObject routerDetails) throws Exception {
        String bmpProfileDir = BSPMetaDataUtil.getInstance().getCollnDirFullPath(routerDetails.getLong("CUSTOMER_ID"),
                routerDetails.getLong("COLLECTION_ID"));
        String fileName = bmpProfileDir + File.separator + routerMetaDataXML;
        // The full file path is stored before the document is built, so the key is set even if a
        // later step throws.
        routerDetails.put("router_xml_url", fileName);
        DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element siteList = doc.createElement("site-list");
        // router_json must contain an integer MetadataVersion; getInt throws otherwise. The value
        // becomes the site-list version attribute.
        int metaVersion = routerDetails.getJSONObject("router_json").getInt("MetadataVersion");
        siteList.setAttribute("version", String.valueOf(metaVersion));
        JSONArray urlsToRoute = routerDetails.getJSONObject("router_json")
                .getJSONArray("UrlsToRoute");
        for (int i = 0; i < urlsToRoute.length(); i++) {
            JSONObject urlsToRouteJSON = urlsToRoute.getJSONObject(i);
            // getString throws when an entry has no "open_in", so every entry needs one, even
            // entries that will be skipped.
            String openInBrowser = "" + urlsToRouteJSON.getString("open_in");
            if ("iexplorer".equalsIgnoreCase(openInBrowser) ||
                    "chromiumEdge".equalsIgnoreCase(openInBrowser)) {
                Element site = doc.createElement("site");
                site.setAttribute("url", urlsToRouteJSON.getString("URL"));
                // Entries without doc_type fall back to "IE11" as the compat-mode text.
                String docType = urlsToRouteJSON.optString("doc_type", "IE11");
                Element compatMode = doc.createElement("compat-mode");
                compatMode.appendChild(doc.createTextNode(docType));
                site.appendChild(compatMode);
                Element openIn = doc.createElement("open-in");
                // Only iexplorer routes get app="true" on open-in.
                if ("iexplorer".equalsIgnoreCase(openInBrowser)) {
                    openIn.setAttribute("app", "true");
                }
                String browserMode = urlsToRouteJSON.optString("browser_mode","");
                String openInTextNode;
                // Example: open_in "chromiumEdge" with no browser_mode gives "MSEdge". The same
                // entry with browser_mode "IEModeInEdge" gives "IE11", and any iexplorer entry
                // gives "IE11". The comparisons ignore case, so "ChromiumEdge" here matches
                // "chromiumEdge".
                if ("ChromiumEdge".equalsIgnoreCase(openInBrowser) && !"IEModeInEdge".equalsIgnoreCase(browserMode)) {
                    openInTextNode = "MSEdge";
                } else {
                    openInTextNode = "IE11";
                }
                openIn.appendChild(doc.createTextNode(openInTextNode));
                site.appendChild(openIn);
                siteList.appendChild(site);
            }
        }
        doc.appendChild(siteList);
        TransformerFactory tf = TransformerFactory.newInstance();
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = tf.newTransformer();
        DOMSource source = new DOMSource(doc);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        StreamResult result = new StreamResult(bos);
        // The document is serialized to memory first, so it can be validated before anything
        // reaches disk. If validateXML throws, the file write on the next line does not happen.
        transformer.transform(source, result);
        XMLUtils.validateXML(bos.toString().getBytes());
        ApiFactoryProvider.getFileAccessAPI().writeFile(fileName, bos.toString().getBytes());
        return routerDetails;
    }

    /**
     * Builds two command payloads, InstallBrowserRouter and RemoveBrowserRouter, and writes them
     * as collections.json and remove_collections.json in the profile directory. It then registers
     * their UUID, type and file path with the command repository for the collection. It needs
     * "url", "router_profile_url", "router_json", "site_group_ids" and COLLECTION_ID in
     * routerDetails.
     */
    private void addBrowserRouterCommand(JSONObject routerDetails) throws Exception {
        DeviceCommand syncRouterCommand = new DeviceCommand();
        JSONObject installBrowserRouter = new JSONObject();
        JSONObject command = new JSONObject();
        JSONObject responseData = new JSONObject();
        // The relative directory and the file name are joined with File.separator; for example,
        // "a/b" becomes "a/b/SyncRouter.json" on a system where the separator is "/".
        responseData.put("metadataJSONURL", (routerDetails.getString("url") + File.separator + routerMetaDataJSON));
        responseData.put("metadataXMLURL", (routerDetails.getString("url") + File.separator + routerMetaDataXML));
        // Zone entries without "open_in" are ignored. Each flag is put only when true and never
        // set to false, so a device sees the key absent rather than false.
        JSONArray IEZoneArray = routerDetails.getJSONObject("router_json").getJSONArray("IEZonePolicies");
        for (int i = 0; i < IEZoneArray.length(); i++) {
            if (IEZoneArray.getJSONObject(i).has("open_in")) {
                String open_in = IEZoneArray.getJSONObject(i).getString("open_in");
                if (open_in.equalsIgnoreCase("iexplorer")) {
                    responseData.put("intranetZoneInIE", true);
                } else if (open_in.equalsIgnoreCase("chromiumEdge")) {
                    // The "" + concatenation turns any browser_mode value into text before the
                    // case-insensitive comparison.
                    if (IEZoneArray.getJSONObject(i).has("browser_mode") && "IEModeInEdge".equalsIgnoreCase("" + IEZoneArray.getJSONObject(i).get("browser_mode"))) {
                        responseData.put("SendEdgeIntranetToIEMode", true);
                    }
                }
            }
        }
        // The install command sends "1" for this level and the remove command, built below, sends
        // "-1".
        responseData.put("EdgeIEModeIntegrationLevel", "1");
        syncRouterCommand.commandType = "InstallBrowserRouter";
        responseData.put("metadata-version", routerDetails.getJSONObject("router_json").get("MetadataVersion"));
        responseData.put("site_group_ids", JSONUtil.convertObjectArrayToString(routerDetails.getJSONArray("site_group_ids")));
        syncRouterCommand.commandFilePath = routerDetails.getString("router_profile_url") + File.separator + installBrowserRouterFile;
        // For COLLECTION_ID 42 this gives "InstallBrowserRouter;Collection=42"; the remove command
        // gets "RemoveBrowserRouter;Collection=42". The same strings go into the properties and
        // the command files.
        syncRouterCommand.commandUUID = "InstallBrowserRouter;Collection=" + routerDetails.getLong("COLLECTION_ID");
        Properties syncRouterProperties = new Properties();
        // Holds one Properties per command, install first and remove second, and is handed to the
        // repository at the end.
        List metaDataList = new ArrayList();
        syncRouterProperties.setProperty("commandUUID", syncRouterCommand.commandUUID);
        syncRouterProperties.setProperty("commandType", syncRouterCommand.commandType);
        syncRouterProperties.setProperty("commandFilePath", syncRouterCommand.commandFilePath);
        syncRouterProperties.setProperty("dynamicVariable", String.valueOf(Boolean.FALSE));
        metaDataList.add(syncRouterProperties);
        command.put("RequestType", syncRouterCommand.commandType);
        command.put("RequestData", responseData);
        installBrowserRouter.put("CommandUUID", syncRouterCommand.commandUUID);
        // The install payload is written as version "3.0" and the remove payload, below, as "1.0".
        installBrowserRouter.put("CommandVersion", "3.0");
        installBrowserRouter.put("Command", command);
        DeviceCommand unSyncRouterCommand = new DeviceCommand();
        Properties unSyncRouterProperties = new Properties();
        JSONObject removeBrowserRouter = new JSONObject();
        unSyncRouterCommand.commandFilePath = routerDetails.getString("router_profile_url") + File.separator + removeBrowserRouterFile;
        unSyncRouterCommand.commandType = "RemoveBrowserRouter";
        unSyncRouterCommand.commandUUID = "RemoveBrowserRouter" + ";Collection=" + routerDetails.getLong("COLLECTION_ID");
        unSyncRouterProperties.setProperty("commandUUID", unSyncRouterCommand.commandUUID);
        unSyncRouterProperties.setProperty("commandType", unSyncRouterCommand.commandType);
        unSyncRouterProperties.setProperty("commandFilePath", unSyncRouterCommand.commandFilePath);
        unSyncRouterProperties.setProperty("dynamicVariable", String.valueOf(Boolean.FALSE));
        metaDataList.add(unSyncRouterProperties);
        removeBrowserRouter.put("CommandUUID", unSyncRouterCommand.commandUUID);
        removeBrowserRouter.put("CommandVersion", "1.0");
        // New objects are created so the install payload, already placed in installBrowserRouter,
        // is not changed by the remove command's data.
        command = new JSONObject();
        command.put("RequestType", "RemoveBrowserRouter");
        responseData = new JSONObject();
        responseData.put("EdgeIEModeIntegrationLevel", "-1");
        command.put("RequestData", responseData);
        removeBrowserRouter.put("Command", command);
        // Both files are written before the commands are registered, so a failed write leaves the
        // collection without the new command entries.
        ApiFactoryProvider.getFileAccessAPI().writeFile(routerDetails.getString("router_profile_url") + File.separator +
                installBrowserRouterFile, installBrowserRouter.toString().getBytes());

        ApiFactoryProvider.getFileAccessAPI().writeFile(routerDetails.getString("router_profile_url") + File.separator +
                removeBrowserRouterFile, removeBrowserRouter.toString().getBytes());
        BMPCommandRepository.getInstance().addCollectionCommand(routerDetails.getLong("COLLECTION_ID"), metaDataList);
    }

    /**
     * Loads the configurations of the profile's most recent collection and merges them into one
     * DataObject. From it, the method builds the intranet zone policy, a routing entry for every
     * domain in a routed group and for every individually routed domain that is not in a group,
     * and the metadata version. All of this is stored as "router_json", and the routed group IDs
     * are stored as "site_group_ids".
     */
    public JSONObject getBrowserRouterDetails(JSONObject routerDetails) throws Exception {
        Long collectionId = BSPProfileHandler.getRecentProfileCollectionID(routerDetails.optLong("PROFILE_ID"));
        List DOList = BMPConfigUtil.getConfigurations(collectionId);
        Iterator<DataObject> DOIterator = DOList.iterator();
        // Each configuration DataObject is merged into this one, so the lookups below see the rows
        // of every configuration together.
        DataObject dO = DataAccess.constructDataObject();
        while (DOIterator.hasNext()) {
            dO.merge(DOIterator.next());
        }
        WebDomainsUtil webDomainsUtil = new WebDomainsUtil();
        if (dO == null || dO.isEmpty()) {
            // An empty merge, meaning no saved configuration, stops publishing with
            // EXPECTATION_FAILED.
            throw new APIException(Response.Status.EXPECTATION_FAILED, null, "No Settings Saved To be Published");
        }
        JSONArray zonePolicy = new JSONArray();
        Iterator it = dO.getRows("RouterGlobalSettings");
        // Only the first router with the intranet zone enabled contributes a zone policy
        while (it.hasNext()) {
            Row intranetZoneRow = (Row) it.next();
            // The Boolean cast and unboxing throw NullPointerException if INTRANET_ZONE is null.
            boolean intranet_zone = (Boolean) intranetZoneRow.get("INTRANET_ZONE");
            if (!intranet_zone) {
                continue;
            }
            Object routerId = intranetZoneRow.get("ROUTER_ID");
            // OPEN_IN comes from the merged rows, while BROWSER_MODE on the line below is read
            // through DBUtil.
            String open_in = (String) dO.getValue("Router", "OPEN_IN", new Criteria(Column.getColumn("Router", "ROUTER_ID"), routerId, 0));
            JSONObject temp = new JSONObject();
            temp.put("open_in", open_in);
            temp.put("Zone", "Intranet");
            Object browser_mode = DBUtil.getValueFromDB("Router", "ROUTER_ID", routerId, "BROWSER_MODE");
            if(browser_mode!=null) {
                temp.put("browser_mode", ""+browser_mode);
            }
            zonePolicy.put(temp);
            break;
        }
        JSONArray url_ids = new JSONArray();
        List urldocs = new ArrayList();
        Iterator urlItr = dO.getRows("RouterUrlDomainDetails");
        if (urlItr.hasNext()) {
            // Collects the WEBDOMAIN_ID of every RouterUrlDomainDetails row.
            urldocs = DBUtil.getColumnValuesAsList(urlItr, "WEBDOMAIN_ID");
        }
        // Domains that belong to a group are routed through the group entries
        Iterator groupItr = dO.getRows("WebDomainGroupMapping");
        if (groupItr.hasNext()) {
            List groupsUrlList = DBUtil.getColumnValuesAsList(groupItr, "WEB_DOMAIN_ID");
            // Example: urldocs [1, 2, 3] with grouped IDs [2] leaves [1, 3], so domain 2 is
            // emitted only through its group.
            urldocs.removeAll(groupsUrlList);
        }
        Iterator routerGroupItr = dO.getRows("RouterGroupDomainDetails");
        JSONArray groupIds = new JSONArray();
        while (routerGroupItr.hasNext()) {
            Row routerGroupRow = (Row) routerGroupItr.next();
            // Every routed group ID is collected, even a group that has no domains, and is later
            // sent as site_group_ids.
            groupIds.put(routerGroupRow.get("WEBDOMAIN_GROUP_ID"));
            String docType = (String) routerGroupRow.get("DOCUMENT_TYPE");
            Object routerID = routerGroupRow.get("ROUTER_ID");
            String open_in = (String) dO.getValue("Router", "OPEN_IN", new Criteria(Column.getColumn("Router", "ROUTER_ID"), routerID, 0));
            Object browser_mode =  (String) dO.getValue("Router", "BROWSER_MODE", new Criteria(Column.getColumn("Router", "ROUTER_ID"), routerID, 0));
            Iterator webdomainsInGroup = dO.getRows("WebDomainGroupMapping", new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"), routerGroupRow.get("WEBDOMAIN_GROUP_ID"), 0));
            List urlsIds = DBUtil.getColumnValuesAsList(webdomainsInGroup, "WEB_DOMAIN_ID");
            HashMap urls = webDomainsUtil.getWebDomains(urlsIds);
            // The rows are fetched again because the first iterator was consumed when the IDs were
            // collected.
            webdomainsInGroup = dO.getRows("WebDomainGroupMapping", new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"), routerGroupRow.get("WEBDOMAIN_GROUP_ID"), 0));
            while (webdomainsInGroup.hasNext()) {
                Row webdomainInGroupRow = (Row) webdomainsInGroup.next();
                JSONObject routeurl = new JSONObject();
                routeurl.put("open_in", open_in);
                // urls is keyed by the Long domain ID; an ID with no entry makes get return null
                // and getString throw.
                String url = ((JSONObject) urls.get((Long) webdomainInGroupRow.get("WEB_DOMAIN_ID"))).getString("url");
                if(browser_mode!=null) {
                    routeurl.put("browser_mode", ""+browser_mode);
                }
                // Example: "*.example.com" becomes "example.com" with type 3, "example.com/app"
                // gets type 1, and "example.com" gets type 2. The wildcard test comes first, so a
                // wildcard URL with a path is still type 3, and replace removes every "*." in the
                // string.
                if (url.contains("*.")) {
                    url = url.replace("*.", "");
                    routeurl.put("type", 3);
                } else if (url.contains("/")) {
                    routeurl.put("type", 1);
                } else {
                    routeurl.put("type", 2);
                }
                routeurl.put("doc_type", docType);
                routeurl.put("URL", url);
                url_ids.put(routeurl);
            }
        }
        routerDetails.put("site_group_ids", groupIds);
        // The criteria use the urldocs list left after group members were removed, so grouped
        // domains are not emitted again here. The rows are fetched twice, once to collect IDs and
        // once to build the entries.
        Iterator urlRouterItr = dO.getRows("RouterUrlDomainDetails", new Criteria(new Column("RouterUrlDomainDetails", "WEBDOMAIN_ID"), urldocs.toArray(), 8));
        List urlsIds = DBUtil.getColumnValuesAsList(urlRouterItr, "WEBDOMAIN_ID");
        HashMap urls = webDomainsUtil.getWebDomains(urlsIds);
        urlRouterItr = dO.getRows("RouterUrlDomainDetails", new Criteria(new Column("RouterUrlDomainDetails", "WEBDOMAIN_ID"), urldocs.toArray(), 8));
        while (urlRouterItr.hasNext()) {
            JSONObject routerUrl = new JSONObject();
            Row routerUrlRow = (Row) urlRouterItr.next();
            String docType = (String) routerUrlRow.get("DOCUMENT_TYPE");
            Object routerID = routerUrlRow.get("ROUTER_ID");
            String open_in = (String) dO.getValue("Router", "OPEN_IN", new Criteria(Column.getColumn("Router", "ROUTER_ID"), routerID, 0));
            routerUrl.put("open_in", open_in);
            // The lookup fails with NullPointerException when getWebDomains has no entry for the
            // row's domain ID.
            String url = ((JSONObject) urls.get((Long) routerUrlRow.get("WEBDOMAIN_ID"))).getString("url");
            Object browser_mode = (String) dO.getValue("Router", "BROWSER_MODE", new Criteria(Column.getColumn("Router", "ROUTER_ID"), routerID, 0));
            if(browser_mode!=null) {
                routerUrl.put("browser_mode", ""+browser_mode);
            }
            if (url.contains("*.")) {
                url = url.replace("*.", "");
                routerUrl.put("type", 3);
            } else if (url.contains("/")) {
                routerUrl.put("type", 1);
            } else {
                routerUrl.put("type", 2);
            }
            routerUrl.put("URL", url);
            routerUrl.put("doc_type", docType);
            url_ids.put(routerUrl);
        }
        JSONObject json = new JSONObject();
        json.put("IEZonePolicies", zonePolicy);
        json.put("UrlsToRoute", url_ids);
        // MetadataVersion is the highest PROFILE_VERSION recorded for the profile in
        // ProfileToCollection, cast to Integer. It is read again as the XML version attribute and
        // the command's metadata-version.
        json.put("MetadataVersion", (Integer) DBUtil.getMaxOfValue("ProfileToCollection", "PROFILE_VERSION", new Criteria(Column.getColumn("ProfileToCollection", "PROFILE_ID"), routerDetails.get("PROFILE_ID"), 0)));
        routerDetails.put("router_json", json);
        return routerDetails;
    }

    /**
     * Applies one router's edit request to the caller's DataObject from "data_object": the Router
     * row, domain rows, group rows and intranet setting. The changes are only added, updated or
     * deleted in that object. For an existing router, rows that the request leaves out are
     * deleted. Domains or groups already routed by another router raise APIException BSP_BR0001.
     */
    public JSONObject addBrowserRouterPayload(JSONObject requestJSON) throws Exception {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        DataObject dataItemObject = (DataObject) requestJSON.get("data_object");
        Object router_id = requestJSON.get("CONFIG_DATA_ITEM_ID");
        Object open_in = requestJSON.get("OPEN_IN");
        String browser_mode = null;
        if(requestJSON.has("BROWSER_MODE")) {
            browser_mode = requestJSON.getString("BROWSER_MODE");
        }
        Boolean isNewAddMore = false;
        WebDomainsUtil wbUtil = new WebDomainsUtil();
        // A CONFIG_DATA_ITEM_ID that is still a UniqueValueHolder marks a router not yet saved, so
        // its rows are added rather than updated.
        if (router_id instanceof UniqueValueHolder){
            isNewAddMore = true;
        }
        if (isNewAddMore) {
            Row router = new Row("Router");
            router.set("ROUTER_ID", router_id);
            router.set("OPEN_IN", open_in);
            router.set("BROWSER_MODE", browser_mode);
            dataItemObject.addRow(router);
        } else {
            // An existing router is edited through the first Router row of the object, so the
            // object is expected to hold only this router.
            Row router = dataItemObject.getFirstRow("Router");
            router.set("OPEN_IN", open_in);
            router.set("BROWSER_MODE", browser_mode);
            dataItemObject.updateRow(router);
        }
        if (requestJSON.has("URLS")) {
            List urlList = new ArrayList();
            JSONArray urls = requestJSON.getJSONArray("URLS");
            HashSet domainSet = new HashSet();
            for (int i = 0; i < urls.length(); i++) {
                JSONArray routerDomains = urls.getJSONObject(i).getJSONArray("WEBDOMAIN_IDS");
                JSONUtil.getInstance();
                // domainSet grows across every URLS entry, and updateSiteType is called with the
                // whole set gathered so far on each pass.
                domainSet.addAll(JSONUtil.convertLongJSONArrayTOList(routerDomains));
                WebDomainsUtil domain= new WebDomainsUtil();
                domain.updateSiteType(domainSet);
                for (int j = 0; j < routerDomains.length(); j++) {
                    // IDs go through String.valueOf and Long.parseLong, so both numbers and
                    // numeric strings are accepted; for example, "12" becomes 12L, while
                    // non-numeric text throws NumberFormatException.
                    Criteria webConfigured = new Criteria(new Column("RouterUrlDomainDetails", "WEBDOMAIN_ID"), (Object) Long.parseLong(String.valueOf(routerDomains.get(j))), 0);
                    Criteria webCheck = webConfigured;
                    // A domain already routed by another router is rejected
                    if (!isNewAddMore) {
                        webConfigured = webConfigured.and(new Criteria(new Column("RouterUrlDomainDetails", "ROUTER_ID"), router_id, 1));
                    }
                    // webCheck finds this router's existing row for the domain, so a repeated
                    // domain is updated instead of added twice.
                    webCheck = webCheck.and(new Criteria(new Column("RouterUrlDomainDetails", "ROUTER_ID"), router_id, 0));
                    Row routerURLDetails = dataItemObject.getRow("RouterUrlDomainDetails", webConfigured);
                    if (routerURLDetails != null) {
                        String domainName = "" + wbUtil.getWebDomain((Long) routerDomains.getLong(j)).getString("url");
                        throw new APIException("BSP_BR0001", new String[]{domainName});
                    }
                    routerURLDetails = dataItemObject.getRow("RouterUrlDomainDetails", webCheck);
                    if (routerURLDetails == null) {
                        routerURLDetails = new Row("RouterUrlDomainDetails");
                        routerURLDetails.set("WEBDOMAIN_ID", Long.parseLong(String.valueOf(routerDomains.get(j))));
                        routerURLDetails.set("ROUTER_ID", router_id);
                    }
                    urlList.add(Long.parseLong(String.valueOf(routerDomains.get(j))));
                    // open_in is compared with case-sensitive equals, unlike createXMLRouterFile.
                    // For these two values the entry must carry DOC_TYPE, or getString throws, and
                    // a null OPEN_IN throws NullPointerException here.
                    if (open_in.equals("iexplorer") || open_in.equals("chromiumEdge")) {
                        routerURLDetails.set("DOCUMENT_TYPE", urls.getJSONObject(i).getString("DOC_TYPE"));
                    }
                    // A detail ID that is still a UniqueValueHolder marks an unsaved row, which is
                    // added; any other row is updated.
                    if (routerURLDetails.get("ROUTER_DOMAIN_DETAIL_ID") instanceof UniqueValueHolder){
                        dataItemObject.addRow(routerURLDetails);
                    } else {
                        dataItemObject.updateRow(routerURLDetails);
                    }
                }
            }
            Criteria deleteUnConfUrls = new Criteria(new Column("RouterUrlDomainDetails", "WEBDOMAIN_ID"), domainSet.toArray(), 9);
            // Pruning runs only for an existing router, since a new router has no stored rows to
            // prune.
            if (!isNewAddMore) {
                deleteUnConfUrls = deleteUnConfUrls.and(new Criteria(new Column("RouterUrlDomainDetails", "ROUTER_ID"), router_id, 0));
                dataItemObject.deleteRows("RouterUrlDomainDetails", deleteUnConfUrls);
            }
        } else if (!isNewAddMore) {
            // When the request has no URLS, every domain row of an existing router is deleted.
            dataItemObject.deleteRows("RouterUrlDomainDetails", new Criteria(new Column("RouterUrlDomainDetails", "ROUTER_ID"), router_id, 0));
        }
        if (requestJSON.has("GROUPS")) {
            HashSet groupSet = new HashSet();
            JSONArray groupIds = requestJSON.getJSONArray("GROUPS");
            // Loads every WebDomainGroup row of the current customer once, so each requested group
            // ID can be checked without another query.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("WebDomainGroup"));
            sq.addSelectColumn(new Column("WebDomainGroup", "*"));
            Criteria cr = new Criteria(new Column("WebDomainGroup", "CUSTOMER_ID"), customerId, 0);
            sq.setCriteria(cr);
            DataObject group = BSPUtil.getPersistence().get(sq);
            for (int i = 0; i < groupIds.length(); i++) {
                JSONArray groupIdArray = groupIds.getJSONObject(i).getJSONArray("IDS");
                JSONUtil.getInstance();
                groupSet.addAll(JSONUtil.convertLongJSONArrayTOList(groupIdArray));
                for (int j = 0; j < groupIdArray.length(); j++) {
                    Criteria checkGroup = new Criteria(new Column("WebDomainGroup", "GROUP_ID"), Long.parseLong(String.valueOf(groupIdArray.get(j))), 0);
                    Criteria checkGroupConf = new Criteria(new Column("RouterGroupDomainDetails", "WEBDOMAIN_GROUP_ID"), Long.parseLong(String.valueOf(groupIdArray.get(j))), 0);
                    Criteria groupCheck = checkGroupConf;
                    // If the customer has no groups, the requested group IDs are skipped without
                    // adding rows or raising an error.
                    if (group != null && !group.isEmpty()) {
                        // A group ID that does not belong to the customer makes groupRow null, and
                        // the next line then throws NullPointerException.
                        Row groupRow = group.getRow("WebDomainGroup", checkGroup);
                        // GROUP_ID is overwritten for each group, so the returned request holds
                        // the last group processed.
                        requestJSON.put("GROUP_ID",groupRow.get("GROUP_ID"));
                        if (!isNewAddMore) {
                            checkGroupConf = checkGroupConf.and(new Criteria(new Column("RouterGroupDomainDetails", "ROUTER_ID"), router_id, 1));
                        }
                        groupCheck = groupCheck.and(new Criteria(new Column("RouterGroupDomainDetails", "ROUTER_ID"), router_id, 0));
                        Row routerGroupDetails = dataItemObject.getRow("RouterGroupDomainDetails", checkGroupConf);
                        if (routerGroupDetails != null) {
                            // The group name for the error message is read from the database, and
                            // "" + makes a null result print as "null".
                            String groupName = "" + DBUtil.getValueFromDB("WebDomainGroup", "GROUP_ID", Long.valueOf(String.valueOf(groupIdArray.get(j))), "GROUP_NAME");
                            throw new APIException("BSP_BR0001", new String[]{groupName});
                        }
                        routerGroupDetails = dataItemObject.getRow("RouterGroupDomainDetails", groupCheck);
                        if (routerGroupDetails == null) {
                            routerGroupDetails = new Row("RouterGroupDomainDetails");
                            routerGroupDetails.set("WEBDOMAIN_GROUP_ID", Long.parseLong(String.valueOf(groupIdArray.get(j))));
                            routerGroupDetails.set("ROUTER_ID", router_id);
                        }
                        if (open_in.equals("iexplorer") || open_in.equals("chromiumEdge")) {
                            // The DOC_TYPE comes from the request entry that listed the group, so
                            // all IDs in one entry share it.
                            routerGroupDetails.set("DOCUMENT_TYPE", groupIds.getJSONObject(i).getString("DOC_TYPE"));
                        }
                        if (routerGroupDetails.get("ROUTER_DOMAIN_GROUP_DETAIL_ID") instanceof UniqueValueHolder){
                            dataItemObject.addRow(routerGroupDetails);
                        } else {
                            dataItemObject.updateRow(routerGroupDetails);
                        }
                    }
                }
            }
            // As with domains, this pruning is applied only to an existing router's rows.
            Criteria groupNotConf = new Criteria(new Column("RouterGroupDomainDetails", "WEBDOMAIN_GROUP_ID"), groupSet.toArray(), 9);
            if (!isNewAddMore) {
                groupNotConf = groupNotConf.and(new Criteria(new Column("RouterGroupDomainDetails", "ROUTER_ID"), router_id, 0));
                dataItemObject.deleteRows("RouterGroupDomainDetails", groupNotConf);
            }
        } else if (!isNewAddMore){
            // When the request has no GROUPS, every group row of an existing router is deleted.
            dataItemObject.deleteRows("RouterGroupDomainDetails", new Criteria(new Column("RouterGroupDomainDetails", "ROUTER_ID"), router_id, 0));
        }
        if (requestJSON.has("INTRANET_ZONE")) {
            Criteria checkRouterConf = (Criteria) null;
            // Only a new router filters the settings lookup by its ID; an existing router uses
            // null criteria.
            if (isNewAddMore) {
                checkRouterConf = new Criteria(new Column("RouterGlobalSettings", "ROUTER_ID"), router_id, 0);
            }
            Row globalRouterSettings;
            if (!dataItemObject.isEmpty() && dataItemObject.getRow("RouterGlobalSettings", checkRouterConf) != null) {
                globalRouterSettings = dataItemObject.getRow("RouterGlobalSettings", checkRouterConf);
            } else {
                globalRouterSettings = new Row("RouterGlobalSettings");
            }
            // getBoolean throws when INTRANET_ZONE is not a boolean or the text "true" or "false".
            globalRouterSettings.set("INTRANET_ZONE", (Object) requestJSON.getBoolean("INTRANET_ZONE"));
            globalRouterSettings.set("CUSTOMER_ID", (Object) customerId);
            globalRouterSettings.set("ROUTER_ID", router_id);
            // A new router, or one with no matching settings row, gets its row added; otherwise
            // the row found is updated.
            if (isNewAddMore || dataItemObject.getRow("RouterGlobalSettings", checkRouterConf) == null) {
                dataItemObject.addRow(globalRouterSettings);
            } else {
                dataItemObject.updateRow(globalRouterSettings);
            }
        } else if (!isNewAddMore) {
            // Leaving INTRANET_ZONE out of an existing router's request deletes its global
            // settings row.
            dataItemObject.deleteRows("RouterGlobalSettings", new Criteria(new Column("RouterGlobalSettings", "ROUTER_ID"), router_id, 0));
        }
        return requestJSON;
    }

    /**
     * Turns the DataObject in "data_object" into {"router_details": [...]}, with one entry for
     * each ConfigDataItem row holding its URLs, groups, intranet flag, open_in, browser_mode and
     * ID. A missing or empty object returns an empty JSONObject.
     */
    public JSONObject getRouterSettings(JSONObject routerDetails) throws Exception {
        DataObject dO = (DataObject) routerDetails.get("data_object");
        JSONObject router = new JSONObject();
        WebDomainsUtil webDomainsUtil = new WebDomainsUtil();
        if (dO == null || dO.isEmpty()) {
            return router;
        }
        Iterator confItr = dO.getRows("ConfigDataItem");
        JSONArray routerArray = new JSONArray();
        while (confItr.hasNext()) {
            JSONObject tempRout = new JSONObject();
            Row confDataItemRow = (Row) confItr.next();
            // The config data item ID is used as the ROUTER_ID in every lookup below.
            Long configDataItemId = (Long) confDataItemRow.get("CONFIG_DATA_ITEM_ID");
            // The "" + concatenation turns a null OPEN_IN into the text "null".
            String open_in = "" + DBUtil.getValueFromDB("Router", "ROUTER_ID", configDataItemId, "OPEN_IN");
            Object browser_mode = DBUtil.getValueFromDB("Router", "ROUTER_ID", configDataItemId, "BROWSER_MODE");
            Criteria cr = new Criteria(new Column("RouterUrlDomainDetails", "ROUTER_ID"), configDataItemId, 0);
            Iterator routerUrls = dO.getRows("RouterUrlDomainDetails", cr);

            List urlsIds = DBUtil.getColumnValuesAsList(routerUrls, "WEBDOMAIN_ID");
            HashMap urls = webDomainsUtil.getWebDomains(urlsIds);
            // The rows are fetched again because the first iterator was consumed while the domain
            // IDs were collected.
            routerUrls = dO.getRows("RouterUrlDomainDetails", cr);
            JSONArray urlArray = new JSONArray();
            while (routerUrls.hasNext()) {
                JSONObject urlRouteDetails = new JSONObject();
                Row routerUrlRow = (Row) routerUrls.next();
                urlRouteDetails.put("doc_type", routerUrlRow.get("DOCUMENT_TYPE"));
                urlRouteDetails.put("url", ((JSONObject) urls.get((Long) routerUrlRow.get("WEBDOMAIN_ID"))).getString("url"));
                urlRouteDetails.put("id", (Long) routerUrlRow.get("WEBDOMAIN_ID"));
                urlArray.put(urlRouteDetails);
            }

            JSONArray groupArray = new JSONArray();
            cr = new Criteria(new Column("RouterGroupDomainDetails", "ROUTER_ID"), configDataItemId, 0);
            Iterator routerGroups = dO.getRows("RouterGroupDomainDetails", cr);
            while (routerGroups.hasNext()) {
                JSONObject groupRouteDetails = new JSONObject();
                Row routerGroupRow = (Row) routerGroups.next();
                groupRouteDetails.put("doc_type", routerGroupRow.get("DOCUMENT_TYPE"));
                // The group's name and ID come from WebDomainGroup rows in the same DataObject; if
                // the matching row is absent, getRow returns null and the next line throws.
                Row groupDetailRow = dO.getRow("WebDomainGroup", new Criteria(new Column("WebDomainGroup", "GROUP_ID"), routerGroupRow.get("WEBDOMAIN_GROUP_ID"), 0));
                groupRouteDetails.put("webdomain_group", (String) groupDetailRow.get("GROUP_NAME"));
                groupRouteDetails.put("group_id", (Long) groupDetailRow.get("GROUP_ID"));
                groupArray.put(groupRouteDetails);
            }

            cr = new Criteria(new Column("RouterGlobalSettings", "ROUTER_ID"), configDataItemId, 0);
            DataObject routerGlobalSettingsDO = dO.getDataObject("RouterGlobalSettings", cr);
            Iterator zoneSettings = routerGlobalSettingsDO.getRows("RouterGlobalSettings", cr);
            JSONArray zoneArray = new JSONArray();
            while (zoneSettings.hasNext()) {
                JSONObject zoneDetails = new JSONObject();
                Row zonesRow = (Row) zoneSettings.next();
                // intranet_zone is written once for each settings row, so with several rows the
                // last one wins.
                tempRout.put("intranet_zone", zonesRow.get("INTRANET_ZONE"));
                zoneArray.put(zoneDetails);
            }
            tempRout.put("urls", urlArray);
            tempRout.put("groups", groupArray);
            tempRout.put("open_in", open_in);
            // org.json drops a key whose value is null, so a router without BROWSER_MODE has no
            // "browser_mode" key.
            tempRout.put("browser_mode", browser_mode);
            tempRout.put("config_data_item_id", configDataItemId);
            routerArray.put(tempRout);
        }
        router.put("router_details", routerArray);
        return router;
    }
}
