/*
 * Publishes a web sandboxing profile for a collection. It gathers the site URLs configured for the
 * profile, renders them to domains.xml and then through an XSL template to web_sandboxing.html,
 * and registers install and remove commands that point at that page. publish runs the steps in
 * order over one JSONObject that each step reads and extends, so every step needs keys put there
 * earlier: file paths from generateXMLForTheData, the HTML paths and html_generated from
 * generateHTMLFromXSLandXML, and site_group_ids from getWebSandBoxingDetails.
 */
package com.me.bmp.server.websandboxing;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.command.BMPCommandRepository;
import com.me.bmp.server.config.BMPConfigHandler;
import com.me.bmp.server.config.BMPConfigUtil;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.bmp.server.sites.SitesHandler;
import com.me.bmp.server.util.BSPMetaDataUtil;
import com.me.bmp.util.JSONUtil;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.utils.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebSandBoxingHandler {

    Logger logger = Logger.getLogger("BMPProfileConfigLogger");

    /**
     * Expects CUSTOMER_ID, COLLECTION_ID and a web_sandboxing_details array of objects with a
     * name. Writes domains.xml into the collection directory and adds its path, the directory and
     * the relative path to the same json it returns.
     */
    public JSONObject generateXMLForTheData(JSONObject json) throws Exception {
        String bmpProfileDir = BSPMetaDataUtil.getInstance().getCollnDirFullPath(json.getLong("CUSTOMER_ID"),
                json.getLong("COLLECTION_ID"));
        String relativeProfileDir = BSPMetaDataUtil.getInstance().getCollnDirRelPath(json.getLong("CUSTOMER_ID"),
                json.getLong("COLLECTION_ID"));
        String fileName = bmpProfileDir + File.separator + "domains.xml";
        json.put("domains_xml_url", fileName);
        json.put("collection_path", bmpProfileDir);
        json.put("relative_path", relativeProfileDir);
        DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
        Document doc = docBuilder.newDocument();
        // The output has one SandBoxedDomains root with a Domains child per entry, e.g. names
        // a.com and b.com give <Domains url="a.com"/> and <Domains url="b.com"/>.
        Element siteList = doc.createElement("SandBoxedDomains");
        JSONArray urlsToRoute = json.getJSONArray("web_sandboxing_details");
        for (int i = 0; i < urlsToRoute.length(); i++) {
            Element site = doc.createElement("Domains");
            site.setAttribute("url", urlsToRoute.getJSONObject(i).getString("name"));
            site.setAttribute("url", urlsToRoute.getJSONObject(i).getString("name"));
            siteList.appendChild(site);
        }
        doc.appendChild(siteList);
        TransformerFactory tf = TransformerFactory.newInstance();
        // An empty string for these JAXP properties allows no protocol, so the transform fetches
        // no external DTD or stylesheet.
        tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
        // A transformer made without a stylesheet copies its input unchanged, so this step only
        // serializes the DOM into bytes.
        Transformer transformer = tf.newTransformer();
        DOMSource source = new DOMSource(doc);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        StreamResult result = new StreamResult(bos);
        transformer.transform(source, result);
        // If validateXML throws, the write below is skipped and no domains.xml is produced.
        XMLUtils.validateXML(bos.toString().getBytes());
        ApiFactoryProvider.getFileAccessAPI().writeFile(fileName, bos.toString().getBytes());
        return json;
    }

    /**
     * Requires domains_xml_url, collection_path and relative_path from generateXMLForTheData.
     * html_generated is set false before any work and true only after the HTML is written. Every
     * exception or error is caught and logged, so the flag is the caller's only sign of failure.
     */
    public JSONObject generateHTMLFromXSLandXML(JSONObject json) {
        StringWriter sw = new StringWriter();
        try {
            final String xmlPath = json.getString("domains_xml_url");
            final String htmlPath = json.getString("collection_path") + File.separator + "web_sandboxing.html";
            final String htmlRelativePath = json.getString("relative_path") + File.separator + "web_sandboxing.html";
            json.put("htmlPath", htmlPath);
            json.put("relativeHtmlPath", htmlRelativePath);
            json.put("html_generated", false);
            TransformerFactory tFactory = TransformerFactory.newInstance();

            tFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            tFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");

            // getXslTemplatePath picks the template location. The whole result is held in the
            // StringWriter and then written at once.
            final Transformer trasform = tFactory.newTransformer(new StreamSource(getXslTemplatePath()));
            trasform.transform(new StreamSource(ApiFactoryProvider.getFileAccessAPI().readFile(xmlPath)), new StreamResult(sw));
            ApiFactoryProvider.getFileAccessAPI().writeFile(htmlPath, sw.toString().getBytes());
            json.put("html_generated", true);
        } catch (IOException | TransformerConfigurationException e) {
            logger.log(Level.SEVERE, "Exception in generating html file", e);
        } catch (TransformerFactoryConfigurationError e) {
            logger.log(Level.SEVERE, "Exception in generating html file", e);
        } catch (TransformerException e) {
            logger.log(Level.SEVERE, "Exception in generating html file", e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in generating html file", e);
        }
        return json;
    }

    /**
     * Reads COLLECTION_ID, PROFILE_ID and LAST_MODIFIED_BY with casts to Long, so they must be
     * stored as Long values. Any exception stops the remaining steps and is only logged, and the
     * json is returned in whatever state it reached.
     */
    public JSONObject publish(JSONObject json) {
        Long collectionID = null, profileID = null, modifiedUserID = null;
        try {
            collectionID = (Long) json.get("COLLECTION_ID");
            profileID = (Long) json.get("PROFILE_ID");
            modifiedUserID = (Long) json.get("LAST_MODIFIED_BY");
            JSONObject profileMap = new JSONObject();
            profileMap.put("PROFILE_ID", profileID);
            profileMap.put("LAST_MODIFIED_BY", modifiedUserID);
            // From here on, profileID is the id returned by addOrUpdateProfile rather than the one
            // passed in.
            profileID = BSPProfileHandler.addOrUpdateProfile(profileMap);
            BSPProfileHandler.addOrUpdateRecentPublishedProfileToCollection(profileID,collectionID);
            // The return value is not kept because getWebSandBoxingDetails and
            // generateXMLForTheData fill and return the same json object, which the next call
            // reads.
            generateXMLForTheData(getWebSandBoxingDetails(json));
            generateHTMLFromXSLandXML(json);
            // generateHTMLFromXSLandXML reports failure only through this flag. relativeHtmlPath
            // is set before its transform runs, so without this check a command could reference an
            // HTML file that was never written.
            if (!json.optBoolean("html_generated")) {
                throw new Exception("Web sandboxing html was not generated");
            }
            addWebSandboxingCommand(json);
            BSPProfileHandler.addOrUpdateProfileCollectionStatus(collectionID, 110);
            // The time is passed in whole seconds, e.g. 5,432 ms becomes 5.
            BMPConfigHandler.addOrUpdateProfileCollectionStatus(collectionID, System.currentTimeMillis() / 1000l, 0l);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in publishing the profile", e);
        }
        return json;
    }

    /**
     * Uses the collection id returned by getRecentProfileCollectionID and merges all of its
     * configuration DataObjects into one, throwing PRECONDITION_FAILED when the result is empty.
     * Only the first WebSandBoxingConfigRel row is read; its sites are looked up by
     * WEB_SANDBOXING_ID, and their URLs become web_sandboxing_details.
     */
    public JSONObject getWebSandBoxingDetails(JSONObject sandboxingDetails) throws Exception {
        Long collectionId = BSPProfileHandler.getRecentProfileCollectionID(sandboxingDetails.optLong("PROFILE_ID"));
        List DOList = BMPConfigUtil.getConfigurations(collectionId);
        final Iterator<DataObject> DOIterator = DOList.iterator();
        DataObject dO = DataAccess.constructDataObject();
        while (DOIterator.hasNext()) {
            dO.merge(DOIterator.next());
        }
        if (dO != null && !dO.isEmpty()) {
            Iterator sandBoxItr = dO.getRows("WebSandBoxingConfigRel");
            // A Set, so a repeated site id yields one entry. With no config row it stays empty and
            // site_group_ids is not set.
            final Set siteSet = new HashSet();
            if (sandBoxItr.hasNext()) {
                Row configRow =  (Row) sandBoxItr.next();
                JSONObject siteRequestJSON = new JSONObject();
                final Criteria cr = new Criteria(new Column("WebSandBoxingSiteRelation", "WEB_SANDBOXING_ID"), configRow.get("WEB_SANDBOXING_ID"), 0);
                siteRequestJSON.put("table_name", "WebSandBoxingSiteRelation");
                siteRequestJSON.put("column_name", "SITE_ID");
                siteRequestJSON.put("criteria",cr);
                // getAllSiteIdsFromTable must also put site_group_ids into siteRequestJSON, since
                // getJSONArray below throws when the key is absent.
                final JSONArray sitesArray = new SitesHandler().getAllSiteIdsFromTable(siteRequestJSON);
                siteSet.addAll(JSONUtil.getInstance().convertJSONArrayTOList(sitesArray));
                sandboxingDetails.put("site_group_ids", siteRequestJSON.getJSONArray("site_group_ids"));
            }

            final List siteList = new ArrayList();
            siteList.addAll(siteSet);
            HashMap urls = new WebDomainsUtil().getWebDomains(siteList);
            final Iterator sitesItr = siteSet.iterator();
            final JSONArray siteDataArray = new JSONArray();
            while (sitesItr.hasNext()) {
                final Long siteId = (Long) sitesItr.next();
                final JSONObject temp = new JSONObject();
                // getWebDomains returns a map from the Long site id to a JSONObject, whose url
                // field becomes the entry's name.
                temp.put("name", ((JSONObject) urls.get(siteId)).getString("url"));
                temp.put("site_id", siteId);
                siteDataArray.put(temp);
            }
            sandboxingDetails.put("web_sandboxing_details", siteDataArray);
            return sandboxingDetails;
        } else {
            throw new APIException(Response.Status.PRECONDITION_FAILED, null, "No Settings Saved To be Published");
        }
    }

    /**
     * Needs relativeHtmlPath, site_group_ids, collection_path and COLLECTION_ID in the json.
     * Builds an install command and a remove command, each with a UUID of its type plus
     * ;Collection=<id>, e.g. InstallWebSandBoxing;Collection=15. Writes each payload to the file
     * named in its commandFilePath and registers both property sets for the collection.
     */
    private void addWebSandboxingCommand(JSONObject jsonObject) throws Exception {
        DeviceCommand InstallCommand = new DeviceCommand();
        JSONObject installBrowserRouter = new JSONObject();
        JSONObject command = new JSONObject();
        JSONObject responseData = new JSONObject();
        InstallCommand.commandType = "InstallWebSandBoxing";
        responseData.put("sandboxing_url", jsonObject.getString("relativeHtmlPath"));
        // site_group_ids are sent as one string made by JSONUtil.convertObjectArrayToString, not
        // as a JSON array.
        responseData.put("site_group_ids", JSONUtil.convertObjectArrayToString(jsonObject.getJSONArray("site_group_ids")));
        InstallCommand.commandFilePath = jsonObject.getString("collection_path") +File.separator+"collections.json";
        InstallCommand.commandUUID = "InstallWebSandBoxing;" + "Collection" + "=" + jsonObject.getLong("COLLECTION_ID");
        Properties InstallProperties = new Properties();
        List metaDataList = new ArrayList();
        InstallProperties.setProperty("commandUUID", InstallCommand.commandUUID);
        InstallProperties.setProperty("commandType", InstallCommand.commandType);
        InstallProperties.setProperty("commandFilePath", InstallCommand.commandFilePath);
        InstallProperties.setProperty("dynamicVariable", String.valueOf(Boolean.FALSE));
        metaDataList.add(InstallProperties);
        command.put("RequestType","InstallWebSandBoxing");
        command.put("RequestData",responseData);
        installBrowserRouter.put("CommandUUID", InstallCommand.commandUUID);
        installBrowserRouter.put("CommandVersion", "1.0");
        installBrowserRouter.put("Command", command);

       
        DeviceCommand RemoveCommand = new DeviceCommand();
        RemoveCommand.commandUUID = "RemoveWebSandBoxing"+";" + "Collection" + "=" + jsonObject.getLong("COLLECTION_ID");
        RemoveCommand.commandType =  "RemoveWebSandBoxing";
        RemoveCommand.commandFilePath = jsonObject.getString("collection_path") + File.separator + "remove_collections.json";
        Properties UnInstallProperties = new Properties();
        UnInstallProperties.setProperty("commandUUID", RemoveCommand.commandUUID);
        UnInstallProperties.setProperty("commandType", RemoveCommand.commandType);
        UnInstallProperties.setProperty("commandFilePath", RemoveCommand.commandFilePath);
        UnInstallProperties.setProperty("dynamicVariable", String.valueOf(Boolean.FALSE));
        metaDataList.add(UnInstallProperties);
        
        //UnInstallBrowserRouter Command Details
        JSONObject removeBrowserRouter = new JSONObject();
        removeBrowserRouter.put("CommandUUID", RemoveCommand.commandUUID);
        removeBrowserRouter.put("CommandVersion", "1.0");
        // command is replaced rather than cleared, so the install payload keeps its own Command
        // object. The remove payload carries only RequestType and no RequestData.
        command = new JSONObject();
        command.put("RequestType","RemoveWebSandBoxing");
        removeBrowserRouter.put("Command", command);
        // The payload files are written before the commands are registered, at the same paths set
        // as commandFilePath above.
        ApiFactoryProvider.getFileAccessAPI().writeFile(jsonObject.getString("collection_path") + File.separator + "collections.json", installBrowserRouter.toString().getBytes());
        ApiFactoryProvider.getFileAccessAPI().writeFile(jsonObject.getString("collection_path") + File.separator + "remove_collections.json", removeBrowserRouter.toString().getBytes());
        BMPCommandRepository.getInstance().addCollectionCommand(jsonObject.getLong("COLLECTION_ID"), metaDataList);
    }

    /**
     * When CustomerInfoUtil.isSAS() is true, the template is taken from WEB-INF/bsp/xsl-templates
     * under DCMetaDataUtil's client data directory; otherwise it comes from xsl-templates under
     * BSPMetaDataUtil's. The file name is web_sandbox_template.xsl in both cases.
     */
    private String getXslTemplatePath() {
        if (CustomerInfoUtil.isSAS()) {
            return DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "WEB-INF" + File.separator + 
             "bsp" + File.separator + "xsl-templates" + File.separator + "web_sandbox_template.xsl";
            
        }
        else {
            return BSPMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "xsl-templates" + File.separator + "web_sandbox_template.xsl";
        }
    }
}
