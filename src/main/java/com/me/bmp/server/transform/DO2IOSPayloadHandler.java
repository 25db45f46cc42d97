/*
 * Turns a profile's stored configuration data into one property-list configuration payload. The
 * public createPayload(DataObject, List) walks each configuration DataObject, reads its CONFIG_ID
 * and hands it to the integer-keyed createPayload. That overload picks the matching transformer
 * class and returns its IOSPayload array. Non-null payloads from all configs are gathered in
 * order. createIOSBrowserConfigurations then wraps their dictionaries in an NSArray inside an
 * IOSConfigurationPayload built from the Collection's name and profile identifier. Failures at
 * each level are logged and give null or partial output instead of propagating.
 */
package com.me.bmp.server.transform;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.dd.plist.NSArray;
import com.me.bmp.server.payload.IOSConfigurationPayload;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.bmp.server.transform.bookmarkmanager.DO2MacBookmarkPayload;
import com.me.bmp.server.transform.chrome.DO2MacChromeContentPayload;
import com.me.bmp.server.transform.chrome.DO2MacChromeLegacyPayload;
import com.me.bmp.server.transform.chrome.DO2MacChromeProxyPayload;
import com.me.bmp.server.transform.chrome.DO2MacChromeSecurityPayload;
import com.me.bmp.server.transform.chrome.DO2MacChromeSignInPayload;
import com.me.bmp.server.transform.chrome.DO2MacChromeURLContentPayload;
import com.me.bmp.server.transform.chrome.DO2MacChromeURLSecurityPayload;
import com.me.bmp.server.transform.chrome.DO2MacHomePageURLPayload;
import com.me.bmp.server.transform.chromium.DO2MacChromiumBookmarkPayload;
import com.me.bmp.server.transform.chromium.DO2MacChromiumContentPayload;
import com.me.bmp.server.transform.chromium.DO2MacChromiumHomePageURLPayload;
import com.me.bmp.server.transform.chromium.DO2MacChromiumProxyPayload;
import com.me.bmp.server.transform.chromium.DO2MacChromiumSecurityPayload;
import com.me.bmp.server.transform.chromium.DO2MacChromiumSignInPayload;
import com.me.bmp.server.transform.chromium.DO2MacChromiumURLContentPayload;
import com.me.bmp.server.transform.chromium.DO2MacChromiumURLSecurityPayload;
import com.me.bmp.server.transform.chromium.edge.DO2MacChromiumEdgeBookmarkPayload;
import com.me.bmp.server.transform.chromium.edge.DO2MacChromiumEdgeHomePageURLPayload;
import com.me.bmp.server.transform.chromium.edge.DO2MacChromiumEdgeLegacyPayload;
import com.me.bmp.server.transform.chromium.edge.DO2MacChromiumEdgeProxyPayload;
import com.me.bmp.server.transform.chromium.edge.DO2MacChromiumEdgeSecurityForURLPayload;
import com.me.bmp.server.transform.chromium.edge.DO2MacChromiumEdgeSignInPayload;
import com.me.bmp.server.transform.chromium.edge.DO2MacChromiumEdgeURLContentPayload;
import com.me.bmp.server.transform.dataleakagepolicy.MacDataLeakageTransformer;
import com.me.bmp.server.transform.edge.DO2MacEdgeContentPayload;
import com.me.bmp.server.transform.edge.DO2MacEdgeSecurityContentPayload;
import com.me.bmp.server.transform.extension.MacDefaultExtensionTransformer;
import com.me.bmp.server.transform.firefox.DO2MacFirefoxContentPayload;
import com.me.bmp.server.transform.firefox.DO2MacFirefoxHomepagePayload;
import com.me.bmp.server.transform.firefox.DO2MacFirefoxLegacyPayload;
import com.me.bmp.server.transform.firefox.DO2MacFirefoxProxyPayload;
import com.me.bmp.server.transform.firefox.DO2MacFirefoxSecurityPayload;
import com.me.bmp.server.transform.firefox.DO2MacFirefoxSignInPayload;
import com.me.bmp.server.transform.firefox.DO2MacFirefoxURLContentPayload;
import com.me.bmp.server.transform.threatmanagement.MacThreatManagementTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2IOSPayloadHandler
{
    /**
     * Shared by all instances; each failure caught in this class is reported here at SEVERE.
     */
    private static final Logger LOGGER = Logger.getLogger("BMPProfileConfigLogger");

    /**
     * Expects dataObject to hold a Collection row and each list element to be a DataObject with a
     * ConfigData row. Returns null if a DataAccessException occurs; other runtime exceptions here
     * are not caught. The per-config dispatch catches its own errors, so one bad config drops only
     * its own payloads. Example: three configs returning [a, b], null and [c, null] give
     * payloadList [a, b, c].
     */
    public IOSConfigurationPayload createPayload(DataObject dataObject, List configDOList)
    {
        IOSConfigurationPayload configurationPayload = null;
        List payloadList = new ArrayList();
        try
        {
            int configSize = configDOList.size();
            Long collectionID = (Long) dataObject.getFirstValue("Collection", "COLLECTION_ID");
            // The profile identifier is derived once from the collection ID and passed to every
            // per-config call.
            String collectionName = BSPProfileHandler.getProfileIdentifierFromCollectionID(collectionID);
            for (int k = 0; k < configSize; k++)
            {
                DataObject configDO = (DataObject) configDOList.get(k);
                // CONFIG_ID selects the transformer; an ID with no matching case yields null and
                // is skipped below.
                Integer configId = (Integer) configDO.getFirstValue("ConfigData", "CONFIG_ID");
                IOSPayload[] settingsPayload = this.createPayload(configId, configDO, collectionName);
                // Both null arrays and null elements are filtered out, because
                // createIOSBrowserConfigurations calls getPayloadDict on every list entry.
                if (settingsPayload != null)
                {
                    for (int i = 0; i < settingsPayload.length; i++)
                    {
                        if (settingsPayload[i] != null)
                        {
                            payloadList.add(settingsPayload[i]);
                        }
                    }
                }
            }
            // Called even when no config produced a payload, so an empty list still yields a
            // configuration payload, only without content set.
            configurationPayload = this.createIOSBrowserConfigurations(dataObject, payloadList);
        }
        catch (DataAccessException ex)
        {
            LOGGER.log(Level.SEVERE, "Exception in MDMCloudIAMHandler handleUser() :: ", ex);
        }
        return configurationPayload;
    }

    /**
     * Builds the outer payload and copies each IOSPayload's dictionary into an NSArray at the same
     * index. Any exception is logged and whatever was built so far is returned: null if
     * construction failed, or the payload without content if copying failed.
     */
    private IOSConfigurationPayload createIOSBrowserConfigurations(DataObject dataObject, List payloadDictList)
    {
        IOSConfigurationPayload cfgPayload = null;
        try
        {
            // COLLECTION_NAME supplies the name argument while the identifier comes from
            // COLLECTION_ID, so both Collection columns are needed.
            String collectionName = (String) dataObject.getFirstValue("Collection", "COLLECTION_NAME");
            Long collectionId = (Long) dataObject.getFirstValue("Collection", "COLLECTION_ID");
            String payloadIdentifier = BSPProfileHandler.getProfileIdentifierFromCollectionID(collectionId);
            cfgPayload = new IOSConfigurationPayload(1, "MDM", payloadIdentifier, collectionName);


            if (payloadDictList.size() > 0)
            {
                // The NSArray is sized exactly to the list and filled at indices 0 to size-1, so
                // the profile keeps the order in which configs were processed. Example: a list of
                // 3 payloads fills slots 0, 1 and 2.
                NSArray nsarray = new NSArray(payloadDictList.size());
                for (int i = 0; i < payloadDictList.size(); i++)
                {
                    IOSPayload iosPayloads = (IOSPayload) payloadDictList.get(i);
                    nsarray.setValue(i, iosPayloads.getPayloadDict());
                }
                cfgPayload.setPayloadContent(nsarray);
            }
        }
        catch (Exception exp)
        {
            LOGGER.log(Level.SEVERE, "Exception in createAndroidConfigurationPayload", exp);
        }
        return cfgPayload;
    }

    /**
     * Maps one configuration ID to a fresh transformer and returns whatever array it produces.
     * Unknown IDs match no case and return null. A null configID fails when the switch unboxes it;
     * that NullPointerException, like any exception from a transformer, is logged with the ID and
     * gives null. collectionName is not consulted by the switch.
     */
    public IOSPayload[] createPayload(Integer configID, DataObject dataObject, String collectionName)
    {

        IOSPayload[] settingsPayload = null;
        try
        {switch(configID)
            {
                // Each pair of labels from here through 64008/64457 falls through to one
                // transformer, so for example 64000 and 64450 produce the same payload from the
                // same data.
                case 64000 :
                case 64450 : DO2MacHomePageURLPayload chromepolicy = new DO2MacHomePageURLPayload();
                             settingsPayload=chromepolicy.createPayload(dataObject);
                              break;
                case 64001 :
                case 64451 : DO2MacChromeSecurityPayload chromesecuritypolicy = new DO2MacChromeSecurityPayload();
                settingsPayload=chromesecuritypolicy.createPayload(dataObject);
                break;
                case 64002 :
                case 64452 : DO2MacChromeURLSecurityPayload chromeURLSecurity = new DO2MacChromeURLSecurityPayload();
                settingsPayload = chromeURLSecurity.createPayload(dataObject);
                break;
                case 64003 :
                case 64453 : DO2MacChromeContentPayload chromecontentpolicy = new DO2MacChromeContentPayload();
                              settingsPayload=chromecontentpolicy.createPayload(dataObject);
                              break;
                case 64004 :
                case 64454 : DO2MacChromeURLContentPayload chromeURLContent = new DO2MacChromeURLContentPayload();
                settingsPayload = chromeURLContent.createPayload(dataObject);
                break;
                case 64006 :
                case 64455 : DO2MacChromeProxyPayload chromeproxy = new DO2MacChromeProxyPayload();
                               settingsPayload=chromeproxy.createPayload(dataObject);
                break;
                case 64007 :
                case 64456 : DO2MacChromeSignInPayload chromesignin = new DO2MacChromeSignInPayload();
                              settingsPayload=chromesignin.createPayload(dataObject);
                              break;
                case 64008 :
                case 64457 : DO2MacChromeLegacyPayload chromelegacy = new DO2MacChromeLegacyPayload();
                settingsPayload=chromelegacy.createPayload(dataObject);
                break;
                // From here each ID maps to exactly one transformer; 64075 and 64076 use the two
                // DO2MacEdge classes.
                case 64075 : DO2MacEdgeContentPayload edgePayload = new DO2MacEdgeContentPayload();
                              settingsPayload = edgePayload.createPayload(dataObject);
                              break;
                case 64076 : DO2MacEdgeSecurityContentPayload edgeSecurityPayload = new DO2MacEdgeSecurityContentPayload();
                              settingsPayload = edgeSecurityPayload.createPayload(dataObject);
                              break;
                // 64121, 64200 and 64201 use the Transformer-named classes but are called the same
                // way, with only the configuration DataObject.
                case 64121 : MacDefaultExtensionTransformer extension = new MacDefaultExtensionTransformer();
                               settingsPayload = extension.createPayload(dataObject);
                               break;
                case 64200 : MacThreatManagementTransformer threatManagementTransformer = new MacThreatManagementTransformer();
                                 settingsPayload=threatManagementTransformer.createPayload(dataObject);
                                        break;
                case 64201 : MacDataLeakageTransformer dataLeakageTransformer = new MacDataLeakageTransformer();
                              settingsPayload=dataLeakageTransformer.createPayload(dataObject);
                              break;
                // IDs 64301 to 64307 form one run handled by the firefox-package transformers, one
                // class per ID.
                case 64301 : DO2MacFirefoxHomepagePayload ffHomePage = new DO2MacFirefoxHomepagePayload();
                              settingsPayload = ffHomePage.createPayload(dataObject);
                                break;
                case 64302 : DO2MacFirefoxProxyPayload ffProxy = new DO2MacFirefoxProxyPayload();
                settingsPayload = ffProxy.createPayload(dataObject);
                break;
                case 64303: DO2MacFirefoxSecurityPayload ff_Security_transformer = new DO2MacFirefoxSecurityPayload();
                              settingsPayload = ff_Security_transformer.createPayload(dataObject);
                              break;
                case 64304 : DO2MacFirefoxContentPayload ff_Content_transformer = new DO2MacFirefoxContentPayload();
                               settingsPayload = ff_Content_transformer.createPayload(dataObject);
                              break;
                case 64305 : DO2MacFirefoxURLContentPayload ff_url_Content_transformer = new DO2MacFirefoxURLContentPayload();
                settingsPayload = ff_url_Content_transformer.createPayload(dataObject);
                break;
                case 64306 : DO2MacFirefoxLegacyPayload fflegacy = new DO2MacFirefoxLegacyPayload();
                settingsPayload = fflegacy.createPayload(dataObject);
                break;
                case 64307 : DO2MacFirefoxSignInPayload ffsignin = new DO2MacFirefoxSignInPayload();
                settingsPayload = ffsignin.createPayload(dataObject);
                break;
                // IDs 64400 to 64408 use the chromium-package transformers, one class per ID,
                // separate from the paired chrome-package IDs above.
                case 64400 : DO2MacChromiumHomePageURLPayload chromiumHomePolicy = new DO2MacChromiumHomePageURLPayload();
                settingsPayload=chromiumHomePolicy.createPayload(dataObject);
                break;
                case 64401 : DO2MacChromiumSecurityPayload chromiumsecuritypolicy = new DO2MacChromiumSecurityPayload();
                settingsPayload=chromiumsecuritypolicy.createPayload(dataObject);
                break;
                case 64402 : DO2MacChromiumURLSecurityPayload chromiumURLSecurity = new DO2MacChromiumURLSecurityPayload();
                settingsPayload = chromiumURLSecurity.createPayload(dataObject);
                break;
                case 64403 : DO2MacChromiumContentPayload chromiumcontentpolicy = new DO2MacChromiumContentPayload();
                settingsPayload=chromiumcontentpolicy.createPayload(dataObject);
                break;
                case 64404 : DO2MacChromiumURLContentPayload chromiumURLContent = new DO2MacChromiumURLContentPayload();
                settingsPayload = chromiumURLContent.createPayload(dataObject);
                break;
                case 64405 : DO2MacChromiumProxyPayload chromiumproxy = new DO2MacChromiumProxyPayload();
                settingsPayload=chromiumproxy.createPayload(dataObject);
                break;
                case 64406 : DO2MacChromiumSignInPayload chromiumsignin = new DO2MacChromiumSignInPayload();
                settingsPayload=chromiumsignin.createPayload(dataObject);
                break;
                case 64407 : DO2MacChromiumLegacyPayload chromiumlegacy = new DO2MacChromiumLegacyPayload();
                settingsPayload=chromiumlegacy.createPayload(dataObject);
                break;
                case 64408 : DO2MacChromiumBookmarkPayload chromiumbookmarkPayload = new DO2MacChromiumBookmarkPayload();
                settingsPayload=chromiumbookmarkPayload.createPayload(dataObject);
                break;
                // 64458 falls through to the same case as 64600 and shares DO2MacBookmarkPayload,
                // unlike the 64450 to 64457 IDs, which map to chrome-package transformers.
                case 64458 :
                case 64600 : DO2MacBookmarkPayload bookmarkPayload = new DO2MacBookmarkPayload();
                settingsPayload = bookmarkPayload.createPayload(dataObject);
                break;
                // IDs 64901 to 64906 and 64909 use the chromium.edge-package transformers, one
                // class per ID.
                case 64901 : DO2MacChromiumEdgeURLContentPayload edgeContentRestrictionForURL = new DO2MacChromiumEdgeURLContentPayload();
                settingsPayload=edgeContentRestrictionForURL.createPayload(dataObject);
                break;
                case 64902 : DO2MacChromiumEdgeSecurityForURLPayload securityForURLPayload = new DO2MacChromiumEdgeSecurityForURLPayload();
                settingsPayload = securityForURLPayload.createPayload(dataObject);
                break;
                case 64903 : DO2MacChromiumEdgeSignInPayload edgeUserSignInPayload = new DO2MacChromiumEdgeSignInPayload();
                settingsPayload=edgeUserSignInPayload.createPayload(dataObject);
                break;
                case 64904 : DO2MacChromiumEdgeBookmarkPayload chromiumEdgeBookmarkPayload=new DO2MacChromiumEdgeBookmarkPayload();
                settingsPayload=chromiumEdgeBookmarkPayload.createPayload(dataObject);
                break;
                case 64905 : DO2MacChromiumEdgeProxyPayload chromiumEdgeProxy=new DO2MacChromiumEdgeProxyPayload();
                settingsPayload=chromiumEdgeProxy.createPayload(dataObject);
                break;
                case 64906 : DO2MacChromiumEdgeHomePageURLPayload chromiumEdgePolicy=new DO2MacChromiumEdgeHomePageURLPayload();
                settingsPayload=chromiumEdgePolicy.createPayload(dataObject);
                break;
                case 64909 : DO2MacChromiumEdgeLegacyPayload chromiumEdgeLegacy=new DO2MacChromiumEdgeLegacyPayload();
                settingsPayload=chromiumEdgeLegacy.createPayload(dataObject);
                break;
            }    
        }
        catch (Exception exp)
        {
            // The ID in the message ties a failure to its configuration; settingsPayload stays
            // null because the assignment never completes when the transformer throws.
            LOGGER.log(Level.SEVERE, " *** Exception in createPayload for ConfigID: " + configID + " *** ", exp);
        }
        // Null here means an unknown ID, a transformer failure, or a transformer that itself
        // returned null; the list-building caller treats all three alike and skips the entry.
        return settingsPayload;
    }
    

}
