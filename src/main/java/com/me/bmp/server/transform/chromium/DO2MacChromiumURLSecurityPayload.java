/*
 * Turns the ChromeURLSpecificSecurityRestriction rows of a DataObject into a
 * MacChromiumURLSpecificSecurityPayload and returns that payload's array. Each of the row's seven
 * Long columns that is neither null nor -1 is resolved to a site list by
 * WebDomainsUtil.getSiteList and passed to its setter. The payload is recreated for each row, so
 * only the last row's rules are kept.
 */
package com.me.bmp.server.transform.chromium;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chromium.MacChromiumURLSpecificSecurityPayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2MacChromiumURLSecurityPayload{
    /**
     * Failures are logged at SEVERE under BMPConfigurationLogger and not rethrown; the method then
     * returns the last payload assigned, perhaps partly filled, or null.
     */
    public IOSPayload[] createPayload(DataObject dobj)
    {
        Logger logger = Logger.getLogger("BMPConfigurationLogger");
        MacChromiumURLSpecificSecurityPayload urlSepcificSecurityPayload = null;
        try {
            Iterator it = dobj.getRows("ChromeURLSpecificSecurityRestriction");

            while (it.hasNext()) {
                Row urlSecurityRestrictionRow = (Row) it.next();
                Long autoSelectCertForUrls = (Long) urlSecurityRestrictionRow.get("AUTO_SELECT_CERTIFICATE_FOR_URLS");
                Long transportEnforcementDisabled = (Long) urlSecurityRestrictionRow.get("CERTIFICATE_TRANSPARENCY_ENFORCEMENT_DISABLED");
                Long insecureContentAllowedForUrls = (Long) urlSecurityRestrictionRow.get("INSECURE_CONTENT_ALLOWED_FOR_URLS");
                Long safeBrowsingAllowListDomains = (Long) urlSecurityRestrictionRow.get("SAFE_BROWSING_ALLOWLIST_DOMAINS");
                Long overrideSecurityRestrictionsOnInsecureOrigin = (Long) urlSecurityRestrictionRow.get("OVERRIDE_SECURITY_RESTRICTIONS_ON_INSECURE_ORIGIN");
                Long lookalikeWarningAllowedlistDomains = (Long) urlSecurityRestrictionRow.get("LOOKALIKE_WARNING_ALLOWLIST_DOMAINS");
                Long webRtcLocalIpsAllowedUrls = (Long) urlSecurityRestrictionRow.get("WEBRTC_LOCAL_IPS_ALLOWED_URLS");

                urlSepcificSecurityPayload = new MacChromiumURLSpecificSecurityPayload(1, "BSP", "chromium url security Policy", "Chromium URL Security");

                // Each policy set in this row looks up its own site list
                String[] sites = new String[0];
                // One WebDomainsUtil serves all lookups of a row except the insecure-content one,
                // which builds its own instance.
                WebDomainsUtil webDomainsUtil = new WebDomainsUtil();

                // Comparing the unboxed Long with -1L checks the value; -1 marks a rule with no
                // sites, so for example 7L triggers a lookup while -1L and null skip the setter.
                if (autoSelectCertForUrls != null && autoSelectCertForUrls != -1L) {
                    sites = webDomainsUtil.getSiteList(autoSelectCertForUrls);
                    urlSepcificSecurityPayload.setSelectCertificate(sites);
                }
                if (transportEnforcementDisabled != null && transportEnforcementDisabled != -1L) {
                    sites = webDomainsUtil.getSiteList(transportEnforcementDisabled);
                    urlSepcificSecurityPayload.setCertificateTransportEnforcement(sites);
                }
                if (insecureContentAllowedForUrls != null && insecureContentAllowedForUrls != -1L) {
                    sites = new WebDomainsUtil().getSiteList(insecureContentAllowedForUrls);
                    urlSepcificSecurityPayload.setInsecureContentAllowedForUrls(sites);
                }
                if (safeBrowsingAllowListDomains != null && safeBrowsingAllowListDomains != -1L) {
                    sites = webDomainsUtil.getSiteList(safeBrowsingAllowListDomains);
                    urlSepcificSecurityPayload.setSafeBrowsingAllowListDomains(sites);
                }
                if (overrideSecurityRestrictionsOnInsecureOrigin != null && overrideSecurityRestrictionsOnInsecureOrigin != -1L) {
                    sites = webDomainsUtil.getSiteList(overrideSecurityRestrictionsOnInsecureOrigin);
                    urlSepcificSecurityPayload.setOverrideSecurityRestrictionsOnInsecureOrigin(sites);
                }
                if (lookalikeWarningAllowedlistDomains != null && lookalikeWarningAllowedlistDomains != -1L) {
                    sites = webDomainsUtil.getSiteList(lookalikeWarningAllowedlistDomains);
                    urlSepcificSecurityPayload.setLookalikeWarningAllowlistDomains(sites);
                }
                if (webRtcLocalIpsAllowedUrls != null && webRtcLocalIpsAllowedUrls != -1L) {
                    sites = webDomainsUtil.getSiteList(webRtcLocalIpsAllowedUrls);
                    urlSepcificSecurityPayload.setWebRtcLocalIpsAllowedUrls(sites);
                }
            }

        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Exception in obtaining the Data", ex);
        }
        // Null means that no row was read, or that the first row failed before its payload was
        // made.
        return urlSepcificSecurityPayload == null ? null : urlSepcificSecurityPayload.getPayloadArray();
    }
    public  String[] getSingleLabelHostNames(Long siteId){
        String[] sites = new String[0];
        return sites;
    }
}
