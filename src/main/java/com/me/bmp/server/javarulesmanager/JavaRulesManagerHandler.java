/*
 * Turns saved Java rule settings into a deployment rule set for one collection: it builds
 * ruleset.xml, packs and signs it into DeploymentRuleSet.jar, writes install and remove command
 * files, and registers both commands. publishBMPRouter runs these steps in a fixed order. They
 * share one JSONObject, and each step reads keys that an earlier step put there: data_object,
 * CUSTOMER_ID, jrm_json, profile_url, url, jrm_xml_url and jar_path. addJavaRulesManagerPayload
 * stages a request's URL and group rules as rows in the request's DataObject, and it stores the
 * per-customer DEFAULT_RIAS flag directly. getJavaSettings reads those rows back into JSON grouped
 * by config data item.
 */
package com.me.bmp.server.javarulesmanager;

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
import com.me.bmp.server.jarhandler.JarHandler;
import com.me.bmp.server.keystore.KeyStoreHandler;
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
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JavaRulesManagerHandler {
    /**
     * Name of the rule set XML, written in the collection directory and later handed to JarHandler
     * through jar_file_name.
     */
    private static String javaRulesMetaXML = "ruleset.xml";
    /**
     * File names of the install and remove command payloads, written next to ruleset.xml by
     * addBrowserRouterCommand.
     */
    private static String installJavaRules = "collections.json";
    private static String removeJavaRules = "remove_collections.json";
    public static JavaRulesManagerHandler javaRulesManagerHandler = null;
    /**
     * Creates the instance on the first call and returns the same stored instance on every later
     * call.
     */
    public static JavaRulesManagerHandler getInstance() {
        if(javaRulesManagerHandler == null) {
            javaRulesManagerHandler = new JavaRulesManagerHandler();
        }
        return javaRulesManagerHandler;
    }

    /**
     * Expects COLLECTION_ID, PROFILE_ID and LAST_MODIFIED_BY as Long values, because the casts
     * fail on any other type. The steps below must run in this order, since each one reads keys
     * the one before it added to jrmDetails.
     */
    public void publishBMPRouter(JSONObject jrmDetails) throws Exception {
        Long collectionID = null;
        Long profileID = null;
        Long modifiedUserID = null;
        collectionID = (Long) jrmDetails.get("COLLECTION_ID");
        profileID =  (Long) jrmDetails.get("PROFILE_ID");
        modifiedUserID = (Long) jrmDetails.get("LAST_MODIFIED_BY");
        JSONObject profileMap = new JSONObject();
        profileMap.put("PROFILE_ID",profileID);
        profileMap.put("LAST_MODIFIED_BY",modifiedUserID);
        // profileID is replaced by the value that addOrUpdateProfile returns, so the
        // recent-published link below uses that returned id.
        profileID = BSPProfileHandler.addOrUpdateProfile(profileMap);
        BSPProfileHandler.addOrUpdateRecentPublishedProfileToCollection(profileID, collectionID);
        DataObject DO = DataAccess.constructDataObject();
        // Merges every configuration DataObject of the collection into one object, so
        // getBrowserRouterDetails can read all rule tables from a single place. If the merge
        // yields no rows, getBrowserRouterDetails throws PRECONDITION_FAILED.
        if(collectionID != null){
            List<DataObject> DOList =  BMPConfigUtil.getConfigurations(collectionID);
            Iterator<DataObject> DOIterator = DOList.iterator();
            while(DOIterator.hasNext()){
                DO.merge(DOIterator.next());
            }
            jrmDetails.put("data_object", DO);
         }
         // getBrowserRouterDetails needs CUSTOMER_ID for the DEFAULT_RIAS lookup, and
         // createJRMXMLFileAndJar needs it for the directory paths.
         jrmDetails.put("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
         getBrowserRouterDetails(jrmDetails);
         createJRMXMLFileAndJar(jrmDetails);
         createAndSignJar(jrmDetails);
         addBrowserRouterCommand(jrmDetails);
         // Both status updates run only after the XML, the jar and the command files exist, so an
         // exception in any earlier step skips them. The time is in whole seconds: 1700000000123
         // ms becomes 1700000000.
         BSPProfileHandler.addOrUpdateProfileCollectionStatus(collectionID, 110); //To change profile collection status
         BMPConfigHandler.addOrUpdateProfileCollectionStatus(collectionID, (System.currentTimeMillis() / 1000),
                0L);
    }
    /**
     * Despite its name, this method writes only ruleset.xml; the jar comes from createAndSignJar.
     * It records the absolute directory as profile_url, the relative one as url and the XML path
     * as jrm_xml_url, and the later steps read those keys. It needs CUSTOMER_ID, COLLECTION_ID and
     * jrm_json.
     */
    public JSONObject createJRMXMLFileAndJar(final JSONObject jrmDetails) throws Exception {
        String bmpProfileDir = BSPMetaDataUtil.getInstance().getCollnDirFullPath(jrmDetails.getLong("CUSTOMER_ID"), jrmDetails.getLong("COLLECTION_ID"));
        jrmDetails.put("profile_url", bmpProfileDir);
        String bmpProfileRelativeDirPath = BSPMetaDataUtil.getInstance().getCollnDirRelPath(jrmDetails.getLong("CUSTOMER_ID"), jrmDetails.getLong("COLLECTION_ID"));
        jrmDetails.put("url", bmpProfileRelativeDirPath);
        String fileName = bmpProfileDir + File.separator + JavaRulesManagerHandler.javaRulesMetaXML;
        jrmDetails.put("jrm_xml_url", fileName);
        DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element ruleList = doc.createElement("ruleset");
        ruleList.setAttribute("version", "1.0+");
        final JSONArray jrmUrls = jrmDetails.getJSONObject("jrm_json").getJSONArray("jrm_domains");
        // Emits one rule per jrm_domains entry, in the order getBrowserRouterDetails built them:
        // group-expanded domains first, then single URL domains.
        for (int i = 0; i < jrmUrls.length(); i++){
            Element rule = doc.createElement("rule");
            Element id = doc.createElement("id");
            id.setAttribute("location", jrmUrls.getJSONObject(i).getString("URL"));
            rule.appendChild(id);
            Element action = doc.createElement("action");
            // optInt returns 0 when action is missing, so an entry without an action is blocked.
            // Trace: action 0 gives block with the message, 1 gives run, and any other value such
            // as 2 gives default.
            final int code = jrmUrls.getJSONObject(i).optInt("action");
            if (code == 0){
                action.setAttribute("permission", "block");
                Element blockMessage = doc.createElement("message");
                // getString throws if jrm_json has no block_message, and that stops the publish
                // before anything is written.
                blockMessage.appendChild(doc.createTextNode(jrmDetails.getJSONObject("jrm_json").getString("block_message")));
                action.appendChild(blockMessage);
                rule.appendChild(action);
            } else if (code != 0) {
                String s = (code == 1) ? "run" : "default";
                action.setAttribute("permission", s);
                // Only a run rule with a non-empty java_version gets a version attribute. A block
                // or default rule never carries one, even if a version was saved.
                if (s.equalsIgnoreCase("run") && jrmUrls.getJSONObject(i).has("java_version") && !jrmUrls.getJSONObject(i).getString("java_version").isEmpty()) {
                    action.setAttribute("version", jrmUrls.getJSONObject(i).getString("java_version"));
                }
                rule.appendChild(action);
            }
            ruleList.appendChild(rule);
        }

        //Default RIAS
        Element rule = doc.createElement("rule");
        Element id = doc.createElement("id");
        rule.appendChild(id);
        Element action = doc.createElement("action");
        if (jrmDetails.getJSONObject("jrm_json").optBoolean("default_rias")){
            action.setAttribute("permission","default");
            rule.appendChild(action);
        }
        else {
            action.setAttribute("permission","block");
            Element blockMessage = doc.createElement("message");
            blockMessage.appendChild(doc.createTextNode(jrmDetails.getJSONObject("jrm_json").getString("block_message")));
            action.appendChild(blockMessage);
            rule.appendChild(action);
        }
        ruleList.appendChild(rule);
        doc.appendChild(ruleList);
        TransformerFactory tf = TransformerFactory.newInstance();
        tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
        Transformer transformer = tf.newTransformer();
        DOMSource source = new DOMSource(doc);
        // The XML is serialized into memory so the same bytes go through XMLUtils.validateXML
        // before writeFile. The file is written only if validation returns normally.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        StreamResult result = new StreamResult(bos);
        transformer.transform(source, result);
        XMLUtils.validateXML(bos.toString().getBytes());
        ApiFactoryProvider.getFileAccessAPI().writeFile(fileName, bos.toString().getBytes());
        return jrmDetails;
    }

    /**
     * Builds the install and remove command payloads, writes them as collections.json and
     * remove_collections.json under profile_url, and registers their metadata for the collection.
     * It needs profile_url, jrm_json with MetadataVersion and jrm_domains, site_group_ids and
     * COLLECTION_ID. jar_path falls back to an empty string through optString.
     */
    public void addBrowserRouterCommand(JSONObject jrmDetails) throws Exception{
        DeviceCommand syncRouterCommand = new DeviceCommand();
        JSONObject installBrowserRouter = new JSONObject();
        JSONObject command = new JSONObject();
        JSONObject responseData = new JSONObject();
        String clientDataDir = BSPMetaDataUtil.getInstance().getClientDataDirRelative() + File.separator;
        KeyStoreHandler.getInstance();
        // Paths sent to the device are relative: the certificate sits under the client data
        // directory, and the jar path is the url-based path from createAndSignJar.
        responseData.put("cer-file",clientDataDir + "certificate_file.crt");
        responseData.put("jar-file",jrmDetails.optString("jar_path"));
        syncRouterCommand.commandType = "InstallJRM";
        responseData.put("metadata-version",jrmDetails.getJSONObject("jrm_json").get("MetadataVersion"));
        // JavaVersions lists the java_version value of each jrm_domains entry, gathered by
        // JSONUtil.
        responseData.put("JavaVersions", new JSONArray(JSONUtil.convertJSONArraysJSONKeyValuesToList(jrmDetails.getJSONObject("jrm_json").getJSONArray("jrm_domains"),"java_version")));
        responseData.put("site_group_ids", JSONUtil.convertObjectArrayToString(jrmDetails.getJSONArray("site_group_ids")));
        syncRouterCommand.commandFilePath = jrmDetails.getString("profile_url") + File.separator + installJavaRules;
        // The UUID ties the command to its collection. For COLLECTION_ID 42 it is
        // "InstallJRM;Collection=42", and the remove command gets "RemoveJRM;Collection=42".
        syncRouterCommand.commandUUID = "InstallJRM"+";Collection="+jrmDetails.getLong("COLLECTION_ID");
        Properties syncRouterProperties = new Properties();
        // Holds the install Properties and then the remove Properties, in that order, for
        // addCollectionCommand.
        final List metaDataList = new ArrayList();
        syncRouterProperties.setProperty("commandUUID",syncRouterCommand.commandUUID );
        syncRouterProperties.setProperty("commandType",syncRouterCommand.commandType );
        syncRouterProperties.setProperty("commandFilePath",syncRouterCommand.commandFilePath);
        syncRouterProperties.setProperty("dynamicVariable",String.valueOf(Boolean.FALSE));
        metaDataList.add(syncRouterProperties);
        command.put("RequestType",syncRouterCommand.commandType);
        command.put("RequestData",responseData);
        installBrowserRouter.put("CommandUUID",syncRouterCommand.commandUUID);
        installBrowserRouter.put("CommandVersion","1.0");
        installBrowserRouter.put("Command",command);
        // The remove payload carries only CommandUUID, CommandVersion and a RequestType, with no
        // RequestData.
        DeviceCommand unSyncRouterCommand = new DeviceCommand();
        Properties unSyncRouterProperties = new Properties();
        JSONObject removeBrowserRouter = new JSONObject();
        unSyncRouterCommand.commandFilePath = jrmDetails.getString("profile_url") + File.separator + removeJavaRules;
        unSyncRouterCommand.commandType = "RemoveJRM";
        unSyncRouterCommand.commandUUID = "RemoveJRM"+";Collection="+jrmDetails.getLong("COLLECTION_ID");
        unSyncRouterProperties.setProperty("commandUUID",unSyncRouterCommand.commandUUID);
        unSyncRouterProperties.setProperty("commandType",unSyncRouterCommand.commandType);
        unSyncRouterProperties.setProperty("commandFilePath",unSyncRouterCommand.commandFilePath);
        unSyncRouterProperties.setProperty("commandFilePath",unSyncRouterCommand.commandFilePath);
        unSyncRouterProperties.setProperty("dynamicVariable",String.valueOf(Boolean.FALSE));
        metaDataList.add(unSyncRouterProperties);
        removeBrowserRouter.put("CommandUUID",unSyncRouterCommand.commandUUID);
        removeBrowserRouter.put("CommandVersion","1.0");
        command = new JSONObject();
        command.put("RequestType","RemoveJRM");
        removeBrowserRouter.put("Command",command);
        // Both files are written before the commands are registered, so the registered
        // commandFilePath values point to files that already exist.
        ApiFactoryProvider.getFileAccessAPI().writeFile(jrmDetails.getString("profile_url") + File.separator + installJavaRules, installBrowserRouter.toString().getBytes());
        ApiFactoryProvider.getFileAccessAPI().writeFile(jrmDetails.getString("profile_url") + File.separator + removeJavaRules, removeBrowserRouter.toString().getBytes());
        BMPCommandRepository.getInstance().addCollectionCommand(jrmDetails.getLong("COLLECTION_ID"), metaDataList);
    }

    /**
     * Builds jrm_json from the merged data_object: block_message, the jrm_domains list of URL,
     * action and java_version, default_rias and MetadataVersion. It also puts site_group_ids on
     * the input. A null or empty data_object throws PRECONDITION_FAILED instead.
     */
    public JSONObject getBrowserRouterDetails(JSONObject jsonDetails) throws Exception {
        DataObject dO = (DataObject) jsonDetails.get("data_object");
        Row row = null;
        JSONObject json = new JSONObject();
        WebDomainsUtil wbUtil = new WebDomainsUtil();
        if (dO != null && !dO.isEmpty()) {
            // The block message comes from the first JRMCollection row only.
            row = dO.getFirstRow("JRMCollection");
            json.put("block_message", (String) row.get("BLOCK_MESSAGE"));
            JSONArray url_ids = new JSONArray();
            Iterator jrmGroupItr = dO.getRows("JRMForGroupDomains");
            JSONArray groupIds = new JSONArray();
            // Each group rule expands into one entry per member domain, and every entry shares the
            // group's action and java_version. A group of 3 domains with action 1 adds 3 entries
            // with action 1.
            while (jrmGroupItr.hasNext()) {
                final Row routerGroupRow = (Row) jrmGroupItr.next();
                groupIds.put(routerGroupRow.get("WEBDOMAIN_GROUP_ID"));
                final Object action = routerGroupRow.get("ACTION");
                final String javaVersion = (String) routerGroupRow.get("JAVA_VERSION");
                // The mapping rows are fetched twice: the first iterator builds the id list for
                // getWebDomains, and the second one is walked to emit the entries.
                Iterator webdomainsInGroup = dO.getRows("WebDomainGroupMapping", new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"),
                        routerGroupRow.get("WEBDOMAIN_GROUP_ID"), 0));
                List urlsIds = DBUtil.getColumnValuesAsList(webdomainsInGroup, "WEB_DOMAIN_ID");
                HashMap urls = wbUtil.getWebDomains(urlsIds);
                webdomainsInGroup = dO.getRows("WebDomainGroupMapping", new Criteria(new Column("WebDomainGroupMapping", "GROUP_ID"),
                                    routerGroupRow.get("WEBDOMAIN_GROUP_ID"), 0));
                while(webdomainsInGroup.hasNext()){
                    final Row webdomainInGroupRow = (Row) webdomainsInGroup.next();
                    JSONObject javaRuleURL = new JSONObject();
                    // The URL comes from the getWebDomains map, keyed by WEB_DOMAIN_ID, where each
                    // value is a JSONObject with a url field.
                    final String url = ((JSONObject)urls.get((Long) webdomainInGroupRow.get("WEB_DOMAIN_ID"))).getString("url");
                    javaRuleURL.put("java_version",javaVersion);
                    javaRuleURL.put("action",action);
                    javaRuleURL.put("URL",url);
                    url_ids.put(javaRuleURL);
                }
            }
            jsonDetails.put("site_group_ids",groupIds);
            // Single URL rules are added after all group-expanded entries, using the same two-pass
            // fetch as the group mappings.
            Iterator urlJrmItr = dO.getRows("JRMForUrlDomains");
            List urlsIds = DBUtil.getColumnValuesAsList(urlJrmItr, "WEBDOMAINS");
            HashMap urls = wbUtil.getWebDomains(urlsIds);
            urlJrmItr = dO.getRows("JRMForUrlDomains");
            while(urlJrmItr.hasNext()) {
                JSONObject routerUrl = new JSONObject();
                final Row routerUrlRow = (Row) urlJrmItr.next();
                final String javaVersion = (String) routerUrlRow.get("JAVA_VERSION");
                final String url = ((JSONObject)urls.get((Long) routerUrlRow.get("WEBDOMAINS"))).getString("url");
                routerUrl.put("URL",url);
                routerUrl.put("action",routerUrlRow.get("ACTION"));
                routerUrl.put("java_version",javaVersion);
                url_ids.put(routerUrl);
            }
           // default_rias comes from JRMGlobalSettings for the customer in the database, not from
           // the merged data_object.
           json.put("default_rias",DBUtil.getValueFromDB("JRMGlobalSettings","CUSTOMER_ID", Long.valueOf(jsonDetails.getLong("CUSTOMER_ID")),"DEFAULT_RIAS"));
           json.put("jrm_domains", url_ids);
           // MetadataVersion is the highest PROFILE_VERSION in ProfileToCollection for this
           // PROFILE_ID. For versions 1, 2 and 3 it is 3.
           json.put("MetadataVersion",(Integer) DBUtil.getMaxOfValue("ProfileToCollection","PROFILE_VERSION",new Criteria(Column.getColumn("ProfileToCollection", "PROFILE_ID"), jsonDetails.get("PROFILE_ID"), 0)));
           jsonDetails.put("jrm_json",json);
        } else {
            throw new APIException(Response.Status.PRECONDITION_FAILED, null, "No Settings Saved To be Published");
        }
        return jsonDetails;
    }

    /**
     * Writes the customer's DEFAULT_RIAS to persistence right away. The remaining changes (block
     * message, config data item, URL and group rules) are only staged on the request's
     * data_object, which is returned inside requestJSON.
     */
    public JSONObject addJavaRulesManagerPayload(JSONObject requestJSON) throws Exception {
        DataObject dataItemObject = (DataObject)requestJSON.get("data_object");
        final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        final Object java_rule_id = requestJSON.get("CONFIG_DATA_ITEM_ID");
        final Object config_data_id = dataItemObject.getFirstValue("ConfigData", "CONFIG_DATA_ID");
        Boolean isNewAddMore = false;
        // isNewAddMore is true when CONFIG_DATA_ITEM_ID is still a UniqueValueHolder rather than a
        // stored value. It decides whether a JRMConfigDataItems row is added and whether the
        // cleanup deletes below run.
        if(java_rule_id instanceof UniqueValueHolder) {
            isNewAddMore = true;
        }
        Row javaRuleRow = new Row("JRMCollection");
        SelectQuery globalSq = new SelectQueryImpl(Table.getTable("JRMGlobalSettings"));
        globalSq.setCriteria(new Criteria(new Column("JRMGlobalSettings", "CUSTOMER_ID"), customerId, 0));
        globalSq.addSelectColumn(new Column(null,"*"));
        DataObject globalDO = BSPUtil.getPersistence().get(globalSq);
        // With no settings row for the customer, a new row takes DEFAULT_RIAS from the request, or
        // false if it is absent. An existing row changes DEFAULT_RIAS only when the request has
        // that key.
        if (globalDO == null || globalDO.isEmpty()){
            Row globalJRMSettings= new Row("JRMGlobalSettings");
            globalJRMSettings.set("DEFAULT_RIAS",requestJSON.optBoolean("DEFAULT_RIAS",false));
            globalJRMSettings.set("CUSTOMER_ID", customerId);
            globalDO.addRow(globalJRMSettings);
        } else {
            Row globalJRMSettings = globalDO.getFirstRow("JRMGlobalSettings");
            if (requestJSON.has("DEFAULT_RIAS")){
                globalJRMSettings.set("DEFAULT_RIAS", requestJSON.getBoolean("DEFAULT_RIAS"));
            }
            globalDO.updateRow(globalJRMSettings);
        }
        // This write comes before the domain and group checks, so it stays stored even if a
        // CONFLICT is thrown later.
        BSPUtil.getPersistence().update(globalDO);
        Boolean isAdded = requestJSON.optBoolean("is_added");
        DataObject dO = dataItemObject;
        // is_added true creates the JRMCollection row keyed by CONFIG_DATA_ID; otherwise the first
        // existing row gets the new message. A missing BLOCK_MESSAGE becomes an empty string
        // through optString.
        if(isAdded) {
        javaRuleRow.set("BLOCK_MESSAGE",requestJSON.optString("BLOCK_MESSAGE"));
        javaRuleRow.set("JRM_COLLECTION_ID",config_data_id);
        dO.addRow(javaRuleRow);
        } else {
         javaRuleRow = dO.getFirstRow("JRMCollection");
         javaRuleRow.set("BLOCK_MESSAGE",requestJSON.optString("BLOCK_MESSAGE"));
         dO.updateRow(javaRuleRow);
        }
        if(isNewAddMore) {
          final Row jrmConfigDataItem = new Row("JRMConfigDataItems");
          jrmConfigDataItem.set("JRM_CONFIG_DATA_ITEM_ID",java_rule_id);
          dO.addRow(jrmConfigDataItem);
        }
        // usedDomains gathers the domain ids from every URLS entry. It feeds updateSiteType and
        // the cleanup criterion after the loop.
        HashSet usedDomains = new HashSet();
        if(requestJSON.has("URLS")) {
           final JSONArray urls = requestJSON.getJSONArray("URLS");
           for (int i = 0; i < urls.length(); i++) {
                final JSONArray webdomainArray = urls.getJSONObject(i).getJSONArray("WEBDOMAIN_IDS");
                usedDomains.addAll(JSONUtil.getInstance().convertLongJSONArrayTOList(webdomainArray));
                WebDomainsUtil webDomainsUtil = new WebDomainsUtil();
                // updateSiteType is called once per URLS entry with the growing set, so ids from
                // earlier entries are passed again.
                webDomainsUtil.updateSiteType(usedDomains);
                for (int j = 0; j < webdomainArray.length(); j++) {
                  // Going through String.valueOf accepts the id whether the JSON holds it as a
                  // number or as a string.
                  final Long val = Long.parseLong(String.valueOf(webdomainArray.get(j)));
                  Criteria urlConf = new Criteria(new Column("JRMForUrlDomains", "WEBDOMAINS"), val,0);
                  // An existing item narrows this check with a JRM_COLLECTION_ID condition on
                  // java_rule_id. Any row still matched throws CONFLICT, and the message carries
                  // that row's WEBDOMAINS value.
                  Criteria urlInOtherConf = (Criteria) urlConf.clone();
                  if(!isNewAddMore) {
                      urlInOtherConf = urlConf.and(new Criteria(new Column("JRMForUrlDomains", "JRM_COLLECTION_ID"),java_rule_id,1));
                  }
                  Row javaURLDetails = dO.getRow("JRMForUrlDomains", urlInOtherConf);
                  if(javaURLDetails != null) {
                      throw new APIException(Response.Status.CONFLICT, null, "webdomain already configured." + javaURLDetails.get("WEBDOMAINS"));
                  }
                  // After the conflict check, the lookup finds this item's own row for the domain,
                  // so it is updated instead of duplicated.
                  urlConf = urlConf.and(new Criteria(new Column("JRMForUrlDomains", "JRM_COLLECTION_ID"), java_rule_id, 0));
                  javaURLDetails = dO.getRow("JRMForUrlDomains", urlConf);
                  if(javaURLDetails == null){
                     javaURLDetails = new Row("JRMForUrlDomains");
                     javaURLDetails.set("WEBDOMAINS",Long.parseLong(String.valueOf(webdomainArray.get(j))));
                     javaURLDetails.set("JRM_COLLECTION_ID",java_rule_id);
                  }
                     javaURLDetails.set("JAVA_VERSION",urls.getJSONObject(i).optString("JAVA_VERSION"));
                     javaURLDetails.set("WEBDOMAINS",Long.parseLong(String.valueOf(webdomainArray.get(j))));
                     javaURLDetails.set("ACTION",urls.getJSONObject(i).optInt("ACTION"));
                  // A JRM_URL_ID that is still a UniqueValueHolder marks a row not yet stored, so
                  // it is added; a stored id means update. For example, the first save of domain 7
                  // adds a row, and a later save that finds it updates it.
                  if(javaURLDetails.get("JRM_URL_ID") instanceof UniqueValueHolder) {
                      dO.addRow(javaURLDetails);
                  } else {
                      dO.updateRow(javaURLDetails);
                  }
             }
           }
            // For an existing item, its JRMForUrlDomains rows matched by a WEBDOMAINS criterion
            // built from usedDomains are deleted. A new item skips this delete.
            Criteria jrmUrlUnConf = new Criteria(new Column("JRMForUrlDomains","WEBDOMAINS"),usedDomains.toArray(),9);
            if (!(java_rule_id instanceof UniqueValueHolder)) {
                jrmUrlUnConf = jrmUrlUnConf.and(new Criteria(new Column("JRMForUrlDomains", "JRM_COLLECTION_ID"),java_rule_id,0));
                dO.deleteRows("JRMForUrlDomains",jrmUrlUnConf);
            }
        } else {
                // A request without URLS deletes all URL rows of an existing item and leaves a new
                // item with none.
                if(!isNewAddMore) {
                    dO.deleteRows("JRMForUrlDomains", new Criteria(new Column("JRMForUrlDomains", "JRM_COLLECTION_ID"), java_rule_id, 0));
                }
        }
        if(requestJSON.has("GROUPS")) {
            HashSet groupSet = new HashSet();
            // GROUPS entries work like URLS. The difference is that each id must first match a
            // WebDomainGroup row for the current customer.
            final JSONArray groupIds = requestJSON.getJSONArray("GROUPS");
            for(int i = 0; i < groupIds.length(); i++){
                final JSONArray groupIdArray = groupIds.getJSONObject(i).getJSONArray("IDS");
                // Group ids enter groupSet before the lookup, so ids skipped as unknown are still
                // in the set used by the cleanup criterion.
                groupSet.addAll(JSONUtil.getInstance().convertLongJSONArrayTOList(groupIdArray));
                for(int j = 0; j < groupIdArray.length(); j++){
                   SelectQuery sq = new SelectQueryImpl(Table.getTable("WebDomainGroup"));
                   sq.addSelectColumn(new Column("WebDomainGroup", "*"));
                   Criteria cr = new Criteria(new Column("WebDomainGroup", "GROUP_ID"), Long.valueOf(groupIdArray.getLong(j)),0)
                    .and(new Criteria(new Column("WebDomainGroup", "CUSTOMER_ID"), customerId, 0));
                   sq.setCriteria(cr);
                   DataObject group = BSPUtil.getPersistence().get(sq);
                   if (group != null && !group.isEmpty()) {
                       Row groupRow = group.getFirstRow("WebDomainGroup");
                       // GROUP_ID on requestJSON is overwritten for each group found, so the last
                       // group found remains.
                       requestJSON.put("GROUP_ID", groupRow.get("GROUP_ID"));
                   }else{
                       // unknown groups are skipped
                       continue;
                   }
                    // confJrmGroup is the conflict check, narrowed by JRM_COLLECTION_ID for an
                    // existing item. groupCheck finds this item's own row for the group, to be
                    // reused.
                    Criteria confJrmGroup = new Criteria(new Column("JRMForGroupDomains","WEBDOMAIN_GROUP_ID"),groupIdArray.getLong(j),0);
                    Criteria groupCheck = confJrmGroup;
                   if(!isNewAddMore) {
                     confJrmGroup = confJrmGroup.and(new Criteria(new Column("JRMForGroupDomains", "JRM_COLLECTION_ID"),java_rule_id,1));
                   }
                    groupCheck = groupCheck.and(new Criteria(new Column("JRMForGroupDomains", "JRM_COLLECTION_ID"),java_rule_id,0));
                   Row javaRulesGroupDetails = dO.getRow("JRMForGroupDomains", confJrmGroup);
                   if(javaRulesGroupDetails != null) {
                       // The conflict message carries the matched row's JRM_GROUP_ID.
                       throw new APIException(Response.Status.CONFLICT, null, "webdomain group already configured." + javaRulesGroupDetails.get("JRM_GROUP_ID"));
                   }
                   javaRulesGroupDetails = dO.getRow("JRMForGroupDomains", groupCheck);
                   if(javaRulesGroupDetails == null) {
                       javaRulesGroupDetails = new Row("JRMForGroupDomains");
                       javaRulesGroupDetails.set("JRM_COLLECTION_ID", java_rule_id);
                       javaRulesGroupDetails.set("WEBDOMAIN_GROUP_ID", groupIdArray.getLong(j));
                   }
                   javaRulesGroupDetails.set("JAVA_VERSION", groupIds.getJSONObject(i).optString("JAVA_VERSION"));
                   javaRulesGroupDetails.set("ACTION", groupIds.getJSONObject(i).optInt("ACTION"));
                   // The add-or-update choice follows JRM_GROUP_ID just as it follows JRM_URL_ID
                   // for URL rows.
                   if(javaRulesGroupDetails.get("JRM_GROUP_ID") instanceof UniqueValueHolder) {
                       dO.addRow(javaRulesGroupDetails);
                   }  else {
                       dO.updateRow(javaRulesGroupDetails);
                   }
                }
            }
            // For an existing item, its group rows matched by the groupSet criterion are deleted;
            // a new item skips this.
            Criteria jrmGroupUnConf = new Criteria(new Column("JRMForGroupDomains","WEBDOMAIN_GROUP_ID"),groupSet.toArray(),9);
            if(!isNewAddMore) {
                jrmGroupUnConf=jrmGroupUnConf.and(new Criteria(new Column("JRMForGroupDomains", "JRM_COLLECTION_ID"),java_rule_id,0));
                dO.deleteRows("JRMForGroupDomains",jrmGroupUnConf);
            }
        } else {
            // A request without GROUPS deletes all group rows of an existing item.
            if(!isNewAddMore) {
                dO.deleteRows("JRMForGroupDomains",new Criteria(new Column("JRMForGroupDomains", "JRM_COLLECTION_ID"),java_rule_id,0));
            }
        }
        // dO is the same object that came in under data_object, now holding the staged changes.
        requestJSON.put("data_object",dO);
        return requestJSON;
    }

    /**
     * Produces one jrm_details entry per ConfigDataItem row, each with its URL rules, its group
     * rules and its id, plus block_message and default_rias. A null or empty data_object returns
     * an empty JSONObject.
     */
    public JSONObject getJavaSettings(JSONObject javaRulesDetails) throws Exception {
        DataObject dO = (DataObject) javaRulesDetails.get("data_object");
        JSONObject result =  new JSONObject();
        JSONArray javaRulesJSONArray = new JSONArray();
        if(dO != null && !dO.isEmpty()){
            Row row = dO.getFirstRow("JRMCollection");
            Iterator confItr = dO.getRows("ConfigDataItem");
            while (confItr.hasNext()) {
                JSONObject javaRulesJSON = new JSONObject();
                Row confDataItemRow = (Row)confItr.next();
                final Long configDataItemId = (Long)confDataItemRow.get("CONFIG_DATA_ITEM_ID");
                // URL rows are tied to the item by JRM_COLLECTION_ID equal to the
                // CONFIG_DATA_ITEM_ID. One pass collects the domain ids for getWebDomains, and a
                // second pass builds the entries.
                Criteria cr = new Criteria(new Column("JRMForUrlDomains", "JRM_COLLECTION_ID"),configDataItemId,0);
                Iterator javaRulesItr = dO.getRows("JRMForUrlDomains", cr);
                List urlsIds = DBUtil.getColumnValuesAsList(javaRulesItr, "WEBDOMAINS");
                HashMap urls = new WebDomainsUtil().getWebDomains(urlsIds);
                javaRulesItr = dO.getRows("JRMForUrlDomains",cr);
                // block_message is set again on each item pass, always from the same first
                // JRMCollection row.
                result.put("block_message", row.get("BLOCK_MESSAGE"));
                JSONArray urlArray = new JSONArray();
                while (javaRulesItr.hasNext()) {
                    JSONObject urlJavaRulesDetail = new JSONObject();
                    final Row javaRulesURLRow = (Row) javaRulesItr.next();
                    urlJavaRulesDetail.put("java_version",javaRulesURLRow.get("JAVA_VERSION"));
                    urlJavaRulesDetail.put("id",javaRulesURLRow.get("WEBDOMAINS"));
                    urlJavaRulesDetail.put("url",((JSONObject)urls.get((Long) javaRulesURLRow.get("WEBDOMAINS"))).getString("url"));
                    urlJavaRulesDetail.put("action",javaRulesURLRow.get("ACTION"));
                    urlArray.put(urlJavaRulesDetail);
                }
                JSONArray groupArray = new JSONArray();
                cr = new Criteria(new Column("JRMForGroupDomains","JRM_COLLECTION_ID"),configDataItemId,0);
                Iterator javaRulesGroupsItr = dO.getRows("JRMForGroupDomains",cr);
                while(javaRulesGroupsItr.hasNext()){
                    JSONObject groupRouteDetails = new JSONObject();
                    final Row routerGroupRow = (Row)javaRulesGroupsItr.next();
                    groupRouteDetails.put("java_version", routerGroupRow.get("JAVA_VERSION"));
                    // Group name and id come from the WebDomainGroup rows in the same data_object,
                    // matched on WEBDOMAIN_GROUP_ID.
                    final Row groupDetailRow = dO.getRow("WebDomainGroup", new Criteria(new Column("WebDomainGroup", "GROUP_ID"), routerGroupRow.get("WEBDOMAIN_GROUP_ID"), 0));
                    groupRouteDetails.put("webdomain_group",(String) groupDetailRow.get("GROUP_NAME"));
                    groupRouteDetails.put("action",routerGroupRow.get("ACTION"));
                    groupRouteDetails.put("group_id",(Long) groupDetailRow.get("GROUP_ID"));
                    groupArray.put(groupRouteDetails);
                }
                javaRulesJSON.put("urls",urlArray);
                javaRulesJSON.put("groups",groupArray);
                javaRulesJSON.put("config_data_item_id",configDataItemId);
                javaRulesJSONArray.put(javaRulesJSON);
            }
          result.put("jrm_details",javaRulesJSONArray);
          // default_rias is read from the database for the current customer, not from the
          // data_object.
          result.put("default_rias",DBUtil.getValueFromDB("JRMGlobalSettings","CUSTOMER_ID",CustomerInfoUtil.getInstance().getCustomerId(),"DEFAULT_RIAS"));
        }
        return result;
    }
    /**
     * Derives jar_file as the absolute output path and jar_path as the relative path that
     * addBrowserRouterCommand sends. It passes the ruleset.xml path as jar_file_name, then creates
     * the jar and signs it, in that order, since signing works on the created jar.
     */
    public void createAndSignJar(JSONObject jrmDetails) {
        try {
            // A missing key here throws, and the catch below rethrows it, so the publish stops
            // before addBrowserRouterCommand runs.
            jrmDetails.put("jar_file",jrmDetails.getString("profile_url")+File.separator+"DeploymentRuleSet.jar");
            jrmDetails.put("jar_path",jrmDetails.getString("url")+File.separator+"DeploymentRuleSet.jar");
            jrmDetails.put("jar_file_name",jrmDetails.getString("jrm_xml_url"));
            JarHandler jarHandler = new JarHandler();
            jarHandler.createJar(jrmDetails);
            jarHandler.signJar(jrmDetails);
        } catch (Exception e) {
           // jar creation and signing failures stop the publish
           throw new RuntimeException(e);
        }
    }
}
