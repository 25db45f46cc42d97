/*
 * Turns one profile collection and its per-configuration data objects into a single
 * ConfigurationPayload. The list-based createPayload reads each configuration's CONFIG_ID and
 * passes it to the ID-keyed createPayload. That method picks a transformer class, builds a
 * CommonPayload from the configuration's DataObject, and stamps it with an identifier: the profile
 * identifier plus a suffix fixed per case. Non-null results are kept in input order and handed to
 * createBrowserConfigurations, which builds the outer payload from the Collection and Profile data
 * and packs the inner payloads into a JSON array. The class has no instance state, so every call
 * creates fresh transformer objects. Errors inside the two helpers are logged and turned into null
 * or partly built results rather than thrown.
 */
package com.me.bmp.server.transform;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.bmp.server.config.BMPProfileConfigHandler;
import com.me.bmp.server.config.BMPProfileUtil;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.ConfigurationPayload;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.bmp.server.transform.bookmarkmanager.DO2BookmarkPayload;
import com.me.bmp.server.transform.chrome.DO2ChromeContentPayload;
import com.me.bmp.server.transform.chrome.DO2ChromeLegacyPayload;
import com.me.bmp.server.transform.chrome.DO2ChromeProxyPayload;
import com.me.bmp.server.transform.chrome.DO2ChromeSecurityPayload;
import com.me.bmp.server.transform.chrome.DO2ChromeSignInPayload;
import com.me.bmp.server.transform.chrome.DO2ChromeURLAccessPayload;
import com.me.bmp.server.transform.chrome.DO2ChromeURLContentPayload;
import com.me.bmp.server.transform.chrome.DO2ChromeURLSecurityPayload;
import com.me.bmp.server.transform.chrome.DO2HomePageURLPayload;
import com.me.bmp.server.transform.chromium.edge.DO2ChromiumEdgeBookmarkPayload;
import com.me.bmp.server.transform.chromium.edge.DO2ChromiumEdgeHomePageURLPayload;
import com.me.bmp.server.transform.chromium.edge.DO2ChromiumEdgeLegacyPayload;
import com.me.bmp.server.transform.chromium.edge.DO2ChromiumEdgeProxyPayload;
import com.me.bmp.server.transform.chromium.edge.DO2ChromiumEdgeSecurityForURLPayload;
import com.me.bmp.server.transform.chromium.edge.DO2ChromiumEdgeSignInPayload;
import com.me.bmp.server.transform.chromium.edge.DO2ChromiumEdgeURLAccessPayload;
import com.me.bmp.server.transform.chromium.edge.DO2ChromiumEdgeURLContentPayload;
import com.me.bmp.server.transform.contentrestriction.DO2ContentRestrictionPayloadHandler;
import com.me.bmp.server.transform.dataleakagepolicy.DataLeakageTransformer;
import com.me.bmp.server.transform.defaultbrowser.DefaultBrowserPayloadTransformer;
import com.me.bmp.server.transform.edge.DO2EdgeContentPayload;
import com.me.bmp.server.transform.edge.DO2EdgeSecurityContentPayload;
import com.me.bmp.server.transform.firefox.DO2FirefoxContentPayload;
import com.me.bmp.server.transform.firefox.DO2FirefoxHomepagePayload;
import com.me.bmp.server.transform.firefox.DO2FirefoxLegacyPayload;
import com.me.bmp.server.transform.firefox.DO2FirefoxProxyPayload;
import com.me.bmp.server.transform.firefox.DO2FirefoxSecurityPayload;
import com.me.bmp.server.transform.firefox.DO2FirefoxSignInPayload;
import com.me.bmp.server.transform.firefox.DO2FirefoxURLAccessTransformer;
import com.me.bmp.server.transform.firefox.DO2FirefoxURLContentPayload;
import com.me.bmp.server.transform.internetexplorer.DO2IEAddOnPayload;
import com.me.bmp.server.transform.internetexplorer.DO2IEAutoCompletePayload;
import com.me.bmp.server.transform.internetexplorer.DO2IELockDownPayload;
import com.me.bmp.server.transform.internetexplorer.DO2IESecurityPayload;
import com.me.bmp.server.transform.internetexplorer.DO2IEZonesSettingsPayload;
import com.me.bmp.server.transform.managedbrowser.DO2ManagedBrowserPayload;
import com.me.bmp.server.transform.threatmanagement.ThreatManagementTransformer;
import com.me.bmp.server.transform.urlfilter.DO2UrlFilterPayloadHandler;
import com.me.bmp.server.transform.webisolation.applicationgaurd.DefenderAppGaurdPayloadTransformer;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Has no instance fields, so nothing built for one collection carries over into the next call on
 * the same object.
 */
public class DO2PayloadHandler 
{

    /**
     * Loggers are looked up by name, so every class that asks java.util.logging for
     * "BMPProfileConfigLogger" writes to this same logger and shares its level and handlers.
     */
    private static final Logger LOGGER = Logger.getLogger("BMPProfileConfigLogger");

    /**
     * Builds the full payload for one collection. dObj must hold a Collection row whose
     * COLLECTION_ID is a Long, and each element of ConfigDOList must be a DataObject with a
     * ConfigData row. An element of another type throws ClassCastException out of this method,
     * because only DataAccessException is caught here. On a DataAccessException the method returns
     * null, and any settings payloads already built are discarded.
     */
    public ConfigurationPayload createPayload(DataObject dObj, List ConfigDOList)
    {
        // Stays null unless createBrowserConfigurations is reached. A DataAccessException from
        // reading the collection ID or any CONFIG_ID therefore yields null for the whole
        // collection.
        ConfigurationPayload configurationPayload = null;
        // Raw list of CommonPayload objects. Its order is ConfigDOList's order minus the
        // configurations that produced no payload, and that order becomes the index order of the
        // JSON array built later.
        List payloadList = new ArrayList();
        try
        {
            // The size is read once. The list must not change while the loop runs, or the index
            // loop can miss elements or go past the end.
            int configSize = ConfigDOList.size();
            Long collectionID = (Long)dObj.getFirstValue("Collection", "COLLECTION_ID");
            // The profile identifier derived from the collection ID, not COLLECTION_NAME, is what
            // the ID-keyed overload receives as collectionName, so every inner identifier starts
            // with it. Example: with identifier "P", config 64006 becomes "P.chrome_proxy_policy".
            String  collectionName = BSPProfileHandler.getProfileIdentifierFromCollectionID(collectionID);
            for (int k = 0; k < configSize; k++)
            {
                DataObject configDO = (DataObject) ConfigDOList.get(k);
                // If the row has no CONFIG_ID, null is passed on. The overload then fails on
                // intValue(), logs the error and returns null, so that one configuration is
                // skipped instead of the loop stopping.
                Integer configId = (Integer) configDO.getFirstValue("ConfigData", "CONFIG_ID");
                // The Integer argument selects the ID-keyed overload rather than this list-based
                // one. Each call builds a new transformer, so configurations never share
                // transformer state.
                CommonPayload settingsPayload = createPayload(configId,configDO, collectionName);

                // Null means either an ID with no case or a failure already logged inside the
                // overload. Dropping it here keeps null entries out of the JSON array.
                if (settingsPayload != null)
                {
                    payloadList.add(settingsPayload);
                }
            }
            // Runs even when payloadList is empty, so a collection with no usable configurations
            // still gets an outer payload, just without content.
            configurationPayload= createBrowserConfigurations(dObj,payloadList);
        }
        catch (DataAccessException ex)
        {
            // Logged at SEVERE with the stack trace. Control then falls through to return null.
            LOGGER.log(Level.SEVERE, "Exception in MDMCloudIAMHandler handleUser() :: ", ex);
        }

        return configurationPayload;
    }
    /**
     * Builds the outer ConfigurationPayload and fills it from payloadJSONList. It rereads the
     * collection row from dObj and looks up the profile's PROFILE_TYPE through DBUtil. Any
     * exception is caught and logged, and whatever cfgPayload holds at that moment is returned.
     * That is null if the failure came before the constructor, and a partly filled payload if it
     * came after.
     */
    private ConfigurationPayload createBrowserConfigurations(DataObject dObj, List payloadJSONList)
    {
        ConfigurationPayload cfgPayload = null;

        try
        {
            // COLLECTION_NAME is the display name passed to the constructor. The identifier below
            // is derived from the collection ID by the same call the caller used, so outer and
            // inner identifiers share one prefix.
            String collectionName = (String) dObj.getFirstValue("Collection", "COLLECTION_NAME");
            Long collectionId = (Long) dObj.getFirstValue("Collection", "COLLECTION_ID");
            String payloadIdentifier = BSPProfileHandler.getProfileIdentifierFromCollectionID(collectionId);

            Long profileId = BSPProfileHandler.getProfileIDFromCollectionID(collectionId);
            // Unboxing into int throws NullPointerException when the lookup yields no
            // PROFILE_TYPE. That is caught below, and the method returns null because the
            // constructor has not run yet.
            int profileType = (Integer) DBUtil.getValueFromDB("Profile", "PROFILE_ID", profileId, "PROFILE_TYPE");
            // BMPProfileUtil's singleton maps the stored profile type to a policy type before
            // construction. The first argument is passed as the constant 1.
            cfgPayload = new ConfigurationPayload(1, BMPProfileUtil.getInstance().getPolicyType(profileType), payloadIdentifier, collectionName);
            // With an empty list, the payload is returned without content, UUID or browser list.
            if (payloadJSONList.size() > 0)
            {
                JSONArray array = new JSONArray();
                // Index i of the array always receives the JSON of list element i. For
                // configurations [64000, an ID with no case, 64006], the list holds two payloads,
                // so the array gets the home page JSON at 0 and the proxy JSON at 1. A
                // non-CommonPayload element throws ClassCastException, which is caught below and
                // leaves cfgPayload without content.
                for (int i = 0; i < payloadJSONList.size(); i++)
                {
                    array.put(i, ((CommonPayload) payloadJSONList.get(i)).getPayloadJSON());
                }
                // Content is set before the UUID and the browser list. A failure in either later
                // step still returns a payload whose content is filled.
                cfgPayload.setPayloadContent(array);
                // The UUID comes from the collection ID passed in here, not from a value generated
                // in this method.
                cfgPayload.setPayloadUUID(collectionId);

                // Runs only after content and UUID are set. If this lookup throws, the returned
                // payload has content but no PayloadBrowsers key.
                List browserList = BMPProfileConfigHandler.getCollectionBrowsersList(collectionId);

                // The key is written only for a non-empty list, so in the JSON an empty browser
                // list shows up as a missing key rather than an empty value.
                if (!browserList.isEmpty()){
                cfgPayload.getPayloadJSON().put("PayloadBrowsers", browserList);
                }
                
            }
        }
        catch (Exception exp)
        {
            // Catches every Exception, including ClassCastException and NullPointerException from
            // the casts above. Nothing is rethrown.
            LOGGER.log(Level.SEVERE, "Exception in createAndroidConfigurationPayload", exp);
        }

        return cfgPayload;
    }
     /**
      * Maps one config ID to the transformer class that reads its DataObject, runs it, and names
      * the result collectionName plus a suffix fixed per case. Returns null for an ID with no
      * case, such as 64054 or 64907, which fall to default. It also returns null for an exception
      * in the transformer, which is logged with the ID. A null configID reaches the catch through
      * intValue().
      */
     public CommonPayload createPayload(Integer configID, DataObject dObj, String collectionName)
    {
        // Returned unchanged when no case matches. The default branch writes no log entry, so
        // unknown IDs vanish silently.
        CommonPayload settingsPayload = null;

        try
        {
            // Every case follows the same three steps. If a transformer returns null,
            // setPayloadIdentifier throws NullPointerException, the catch logs it, and null is
            // returned, so a null result never gets an identifier.
            switch (configID.intValue())
            {
                //chrome config ids 
                
                case 64000:
                {
                    DO2HomePageURLPayload chromepolicy = new DO2HomePageURLPayload();
                    settingsPayload = chromepolicy.createPayload(dObj);
                    // Example: with profile identifier "P" this gives "P.Chrome_Homepage_Policy".
                    // Capitalisation of suffixes differs between cases, and each string is used
                    // exactly as written in the identifier.
                    String identifier = collectionName + ".Chrome_Homepage_Policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64001:
                {
                    DO2ChromeSecurityPayload chromesecuritypolicy = new DO2ChromeSecurityPayload();
                    settingsPayload = chromesecuritypolicy.createPayload(dObj);
                    String identifier = collectionName + ".Chrome_security_Policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64002:
                {
                    DO2ChromeURLSecurityPayload chromeURLSecurity = new DO2ChromeURLSecurityPayload();
                    settingsPayload = chromeURLSecurity.createPayload(dObj);
                    String identifier = collectionName + ".chrome_url_security_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64003:
                {
                    DO2ChromeContentPayload chromecontentpolicy = new DO2ChromeContentPayload();
                    settingsPayload =chromecontentpolicy.createPayload(dObj);
                    String identifier = collectionName + ".chrome_content_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                 case 64004:
                {
                    DO2ChromeURLContentPayload chromeURLContent = new DO2ChromeURLContentPayload();
                    settingsPayload = chromeURLContent.createPayload(dObj);
                    String identifier = collectionName + ".chrome_url_content_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                 case 64005:
                {
                    // 64005 is the only URL access case among the 640xx, 644xx and 6445x IDs. The
                    // blocks below have no DO2ChromeURLAccessPayload case, which shifts their
                    // numbering.
                    DO2ChromeURLAccessPayload chromeURLAccess = new DO2ChromeURLAccessPayload();
                    settingsPayload = chromeURLAccess.createPayload(dObj);
                    String identifier = collectionName + ".chrome_url_access_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                 case 64006:
                {
                    DO2ChromeProxyPayload chromeproxy = new DO2ChromeProxyPayload();
                    settingsPayload = chromeproxy.createPayload(dObj);
                    String identifier = collectionName + ".chrome_proxy_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64007:
                {
                    DO2ChromeSignInPayload chromesignin = new DO2ChromeSignInPayload();
                    settingsPayload = chromesignin.createPayload(dObj);
                    String identifier = collectionName + ".chrome_sign_in_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                 case 64008:
                {
                    DO2ChromeLegacyPayload chromelegacy = new DO2ChromeLegacyPayload();
                    settingsPayload = chromelegacy.createPayload(dObj);
                    String identifier = collectionName + ".chrome_legacy_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                //IE config ids
                 
                case 64051:
                {
                    DO2IEZonesSettingsPayload ieZonePayload = new DO2IEZonesSettingsPayload();
                    settingsPayload = ieZonePayload.createPayload(dObj);
                    String identifier = collectionName + ".ie_zone_payload";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64052:
                {
                    DO2IESecurityPayload ieSecurityPayload = new DO2IESecurityPayload();
                    settingsPayload = ieSecurityPayload.createPayload(dObj);
                    String identifier = collectionName + ".ie_security_payload";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64053:
                {
                    DO2IELockDownPayload ieLockDownPayload = new DO2IELockDownPayload();
                    settingsPayload = ieLockDownPayload.createPayload(dObj);
                    String identifier = collectionName + ".ie_lockdown_payload";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64055:
                {
                    DO2IEAddOnPayload ieAddonPayload = new DO2IEAddOnPayload();
                    settingsPayload = ieAddonPayload.createPayload(dObj);
                    String identifier = collectionName + ".ie_addon_payloadS";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                //Microsoft edge config ids
                 
                case 64075:
                {
                    // 64075 and 64076 use the DO2Edge classes from the edge package, which are
                    // separate from the chromium.edge classes handled in the 649xx IDs.
                    DO2EdgeContentPayload edgePayload = new DO2EdgeContentPayload();
                    settingsPayload = edgePayload.createPayload(dObj);
                    String identifier = collectionName + ".edge_content_payloadS";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64076:
                {
                    DO2EdgeSecurityContentPayload edgeSecurityPayload = new DO2EdgeSecurityContentPayload();
                    settingsPayload = edgeSecurityPayload.createPayload(dObj);
                    String identifier = collectionName + ".edge_security_payloadS";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                 //Windows Defender 
                 
                case 64151:
                {
                    DefenderAppGaurdPayloadTransformer  appGaurdContent = new DefenderAppGaurdPayloadTransformer ();
                    settingsPayload = appGaurdContent.createPayload(dObj);
                    String identifier = collectionName + ".app_gaurd_content";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64200:
                {
                    ThreatManagementTransformer  threatManagementTransformer = new ThreatManagementTransformer ();
                    settingsPayload = threatManagementTransformer.createPayload(dObj);
                    String identifier = collectionName + ".threat_management_content";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64201:
                {
                    DataLeakageTransformer  dataLeakageTransformer = new DataLeakageTransformer ();
                    settingsPayload = dataLeakageTransformer.createPayload(dObj);
                    String identifier = collectionName + ".data_leakage_content";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
             //FireFox config ids
             
                case 64300:
                {
                    // DO2FirefoxURLAccessTransformer is named Transformer rather than Payload, but
                    // it is called the same way: createPayload(dObj), then the identifier is set.
                    DO2FirefoxURLAccessTransformer urlAccessTransformerFF = new DO2FirefoxURLAccessTransformer();
                    settingsPayload = urlAccessTransformerFF.createPayload(dObj);
                    String identifier = collectionName + ".ff_url_access_payload";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64301:
                {
                    DO2FirefoxHomepagePayload ffHomePage = new DO2FirefoxHomepagePayload();
                    settingsPayload  = ffHomePage.createPayload(dObj);
                    String identifier = collectionName + ".ff_homepage_restrictions";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64302:
                {
                    DO2FirefoxProxyPayload ffProxy = new DO2FirefoxProxyPayload();
                    settingsPayload  = ffProxy.createPayload(dObj);
                    String identifier = collectionName + ".ff_proxy_payload";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64303:
                {
                    DO2FirefoxSecurityPayload ff_Security_transformer = new DO2FirefoxSecurityPayload();
                    settingsPayload  = ff_Security_transformer.createPayload(dObj);
                    String identifier = collectionName + ".ff_security_payload";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                
                 case 64304:
                {
                    DO2FirefoxContentPayload ff_Content_transformer = new DO2FirefoxContentPayload();
                    settingsPayload  = ff_Content_transformer.createPayload(dObj);
                    String identifier = collectionName + ".ff_content_payload";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                  case 64305:
                {
                    DO2FirefoxURLContentPayload ff_url_Content_transformer = new DO2FirefoxURLContentPayload();
                    settingsPayload  = ff_url_Content_transformer.createPayload(dObj);
                    String identifier = collectionName + ".ff_url_content_payload";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                  case 64306:
                {
                    // 64306 and 64307 build suffixes starting "firefox_", while 64300 to 64305 use
                    // "ff_". Each string is used as written.
                    DO2FirefoxLegacyPayload fflegacy = new DO2FirefoxLegacyPayload();
                    settingsPayload = fflegacy.createPayload(dObj);
                    String identifier = collectionName + ".firefox_legacy_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64307:
                {
                    DO2FirefoxSignInPayload ffsignin = new DO2FirefoxSignInPayload();
                    settingsPayload = ffsignin.createPayload(dObj);
                    String identifier = collectionName + ".firefox_signin_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
//             Chromium based browsers config ids
               
                case 64400:
                {
                    // DO2HomePageURLPayload serves 64000, 64400 and 64450. Only the DataObject
                    // passed in and the suffix tell the three results apart.
                    DO2HomePageURLPayload chromiumpolicy = new DO2HomePageURLPayload();
                    settingsPayload = chromiumpolicy.createPayload(dObj);
                    String identifier = collectionName + ".Chromium_Homepage_Policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64401:
                {
                    DO2ChromeSecurityPayload chromiumsecuritypolicy = new DO2ChromeSecurityPayload();
                    settingsPayload = chromiumsecuritypolicy.createPayload(dObj);
                    String identifier = collectionName + ".Chromium_security_Policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64402:
                {
                    DO2ChromeURLSecurityPayload chromiumURLSecurity = new DO2ChromeURLSecurityPayload();
                    settingsPayload = chromiumURLSecurity.createPayload(dObj);
                    String identifier = collectionName + ".chromium_url_security_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64403:
                {
                    DO2ChromeContentPayload chromiumcontentpolicy = new DO2ChromeContentPayload();
                    settingsPayload = chromiumcontentpolicy.createPayload(dObj);
                    String identifier = collectionName + ".chromium_content_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                 case 64404:
                {
                    DO2ChromeURLContentPayload chromiumURLContent = new DO2ChromeURLContentPayload();
                    settingsPayload = chromiumURLContent.createPayload(dObj);
                    String identifier = collectionName + ".chromium_url_content_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                 case 64405:
                {
                    DO2ChromeProxyPayload chromiumproxy = new DO2ChromeProxyPayload();
                    settingsPayload = chromiumproxy.createPayload(dObj);
                    String identifier = collectionName + ".chromium_proxy_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64406:
                {
                    DO2ChromeSignInPayload chromiumsignin = new DO2ChromeSignInPayload();
                    settingsPayload = chromiumsignin.createPayload(dObj);
                    String identifier = collectionName + ".chromium_sign_in_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                 case 64407:
                {
                    DO2ChromeLegacyPayload chromiumlegacy = new DO2ChromeLegacyPayload();
                    settingsPayload = chromiumlegacy.createPayload(dObj);
                    String identifier = collectionName + ".chromium_legacy_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }

                 // 64408 is the first bookmark case that shares DO2BookmarkPayload; 64458 and
                 // 64600 use the same class.
                 case 64408:
                {
                    DO2BookmarkPayload  chromiumbookmarkPayload = new DO2BookmarkPayload ();
                    settingsPayload  = chromiumbookmarkPayload.createPayload(dObj);
                    String identifier = collectionName + ".chromium_bookmark_manager_payload";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                // 64450 to 64458 repeat the 644xx class sequence exactly, offset by 50. Only the
                // suffix prefix differs.
                case 64450:
                {
                    DO2HomePageURLPayload ulaapolicy = new DO2HomePageURLPayload();
                    settingsPayload = ulaapolicy.createPayload(dObj);
                    String identifier = collectionName + ".Ulaa_Homepage_Policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64451:
                {
                    DO2ChromeSecurityPayload ulaasecuritypolicy = new DO2ChromeSecurityPayload();
                    settingsPayload = ulaasecuritypolicy.createPayload(dObj);
                    String identifier = collectionName + ".Ulaa_security_Policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64452:
                {
                    DO2ChromeURLSecurityPayload ulaaURLSecurity = new DO2ChromeURLSecurityPayload();
                    settingsPayload = ulaaURLSecurity.createPayload(dObj);
                    String identifier = collectionName + ".Ulaa_url_security_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64453:
                {
                    DO2ChromeContentPayload ulaacontentpolicy = new DO2ChromeContentPayload();
                    settingsPayload = ulaacontentpolicy.createPayload(dObj);
                    String identifier = collectionName + ".Ulaa_content_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                 case 64454:
                {
                    DO2ChromeURLContentPayload ulaaURLContent = new DO2ChromeURLContentPayload();
                    settingsPayload = ulaaURLContent.createPayload(dObj);
                    String identifier = collectionName + ".Ulaa_url_content_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                 case 64455:
                {
                    DO2ChromeProxyPayload ulaaproxy = new DO2ChromeProxyPayload();
                    settingsPayload = ulaaproxy.createPayload(dObj);
                    String identifier = collectionName + ".Ulaa_proxy_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64456:
                {
                    DO2ChromeSignInPayload ulaasignin = new DO2ChromeSignInPayload();
                    settingsPayload = ulaasignin.createPayload(dObj);
                    String identifier = collectionName + ".Ulaa_sign_in_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                 case 64457:
                {
                    DO2ChromeLegacyPayload ulaalegacy = new DO2ChromeLegacyPayload();
                    settingsPayload = ulaalegacy.createPayload(dObj);
                    String identifier = collectionName + ".Ulaa_legacy_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }

                 case 64458:
                {
                    DO2BookmarkPayload  ulaabookmarkPayload = new DO2BookmarkPayload ();
                    settingsPayload  = ulaabookmarkPayload.createPayload(dObj);
                    String identifier = collectionName + ".Ulaa_bookmark_manager_payload";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                 // 64600 uses the same DO2BookmarkPayload as 64408 and 64458, and its suffix
                 // ".bookmark_manager_payload" has no browser prefix.
                 case 64600:
                {
                    DO2BookmarkPayload  bookmarkPayload = new DO2BookmarkPayload ();
                    settingsPayload  = bookmarkPayload.createPayload(dObj);
                    String identifier = collectionName + ".bookmark_manager_payload";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                // 64700 uses the DO2IEAutoCompletePayload class, placed apart from the 640xx IDs
                // that use the other internetexplorer classes.
                case 64700:
                {
                    DO2IEAutoCompletePayload  ieAutoCompletePayload = new DO2IEAutoCompletePayload ();
                    settingsPayload  = ieAutoCompletePayload.createPayload(dObj);
                    String identifier = collectionName + ".ie_autocomplete_payload";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }

                //Content Restriction
                 
                case 64800:
                {
                    // DO2ContentRestrictionPayloadHandler is called the same way as the
                    // transformers here, with the configuration's DataObject.
                    DO2ContentRestrictionPayloadHandler contentRestriction = new DO2ContentRestrictionPayloadHandler();
                    settingsPayload = contentRestriction.createPayload(dObj);
                    String identifier = collectionName + ".content_restriction";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }

//                Default browser settings
                case 64900:
                {
                  // DefaultBrowserPayloadTransformer receives the same DataObject form as every
                  // other case. The identifier follows the same collectionName plus suffix
                  // pattern.
                  DefaultBrowserPayloadTransformer defaultBrowserPayload = new DefaultBrowserPayloadTransformer();
                  settingsPayload = defaultBrowserPayload.createPayload(dObj);
                  String identifier = collectionName+".default_browser_payload";
                  settingsPayload.setPayloadIdentifier(identifier);
            
                        break;
                }
                
//                Chromium edge policies
                case 64901:
                {
                    // 64901 to 64909 use dedicated chromium.edge classes rather than the DO2Chrome
                    // ones reused in the 644xx IDs. 64907 has no case and returns null.
                    DO2ChromiumEdgeURLContentPayload edgeContentRestrictionForURL = new DO2ChromiumEdgeURLContentPayload();
                    settingsPayload = edgeContentRestrictionForURL.createPayload(dObj);
                    String identifier = collectionName + ".chromium_edge_url_content_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64902:
                {
                    DO2ChromiumEdgeSecurityForURLPayload securityForURLPayload = new DO2ChromiumEdgeSecurityForURLPayload();
                    settingsPayload = securityForURLPayload.createPayload(dObj);
                    String identifier = collectionName + ".chromium_edge_url_security_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64903:
                {
                    DO2ChromiumEdgeSignInPayload edgeUserSignInPayload = new DO2ChromiumEdgeSignInPayload();
                    settingsPayload = edgeUserSignInPayload.createPayload(dObj);
                    String identifier = collectionName + ".chromium_edge_user_signIn_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64904:
                {
                    DO2ChromiumEdgeBookmarkPayload chromiumEdgeBookmarkPayload = new DO2ChromiumEdgeBookmarkPayload();
                    settingsPayload = chromiumEdgeBookmarkPayload.createPayload(dObj);
                    String identifier = collectionName + ".chromium_edge_bookmark_manager_payload";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64905:
                {
                    DO2ChromiumEdgeProxyPayload chromiumEdgeProxy = new DO2ChromiumEdgeProxyPayload();
                    settingsPayload = chromiumEdgeProxy.createPayload(dObj);
                    String identifier = collectionName + ".chromium_edge_proxy_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                
                case 64906:
                {
                    // Unlike 64000, 64400 and 64450, which share DO2HomePageURLPayload, this home
                    // page case uses its own DO2ChromiumEdgeHomePageURLPayload class.
                    DO2ChromiumEdgeHomePageURLPayload chromiumEdgePolicy = new DO2ChromiumEdgeHomePageURLPayload();
                    settingsPayload = chromiumEdgePolicy.createPayload(dObj);
                    String identifier = collectionName + ".Chromium_Edge_Homepage_Policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64908:
                {
                    DO2ChromiumEdgeURLAccessPayload chromiumEdgeURLAccess = new DO2ChromiumEdgeURLAccessPayload();
                    settingsPayload = chromiumEdgeURLAccess.createPayload(dObj);
                    String identifier = collectionName + ".chromium_edge_url_access_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }
                case 64909:
                {
                    DO2ChromiumEdgeLegacyPayload chromiumEdgeLegacy = new DO2ChromiumEdgeLegacyPayload();
                    settingsPayload = chromiumEdgeLegacy.createPayload(dObj);
                    String identifier = collectionName + ".chromium_edge_legacy_policy";
                    settingsPayload.setPayloadIdentifier(identifier);
                    break;
                }

//                URL filter
                case 64950:
                {
                      // DO2UrlFilterPayloadHandler is named a handler, but it is used exactly like
                      // a transformer: createPayload(dObj), then the identifier is set.
                      DO2UrlFilterPayloadHandler urlfilter= new DO2UrlFilterPayloadHandler();
                      settingsPayload = urlfilter.createPayload(dObj);
                      String identifier = collectionName+".url_filter";
                     settingsPayload.setPayloadIdentifier(identifier);
                     break;
                }

//               Managed browser
                case 64960:
                {
                      // The managed browser payload uses the same steps. Its suffix
                      // ".managed_browser" is the last fixed suffix in this switch.
                      DO2ManagedBrowserPayload managedBrowser = new DO2ManagedBrowserPayload ();
                      settingsPayload = managedBrowser.createPayload(dObj);
                      String identifier = collectionName+".managed_browser";
                      settingsPayload.setPayloadIdentifier(identifier);
                      break;
                }
                // Any other ID leaves settingsPayload null. The list-based caller then drops it
                // without a log entry.
                default:
                    break;
            }
            
        }

        catch (Exception exp)
        {
            // The message includes the config ID, which prints as "null" when configID is null.
            // settingsPayload is assigned before setPayloadIdentifier runs, so a failure inside
            // that setter would return a payload without its identifier. A transformer failure
            // returns null.
            LOGGER.log(Level.SEVERE, " *** Exception in createPayload for ConfigID: " + configID + " *** ", exp);
        }

        return settingsPayload;
    }
}
