/*
 * Converts ChromeURLSpecificSecurityRestriction rows into an Edge URL-specific security payload
 * for Mac. Each of the six columns holds a Long id. Unless it is null or -1, getSiteList expands
 * that id into an array of domain names for the matching payload setter. Every row starts a new
 * payload, so the returned array reflects the last row, and no rows gives null.
 */
package com.me.bmp.server.transform.chromium.edge;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chromium.edge.MacChromiumEdgeURLSpecificSecurityPayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class DO2MacChromiumEdgeSecurityForURLPayload {
    public IOSPayload[] createPayload(DataObject dataObject) throws JSONException, DataAccessException {
        MacChromiumEdgeURLSpecificSecurityPayload payload = null;
        Iterator iterator=dataObject.getRows("ChromeURLSpecificSecurityRestriction");
        while(iterator.hasNext()){
            Row row =(Row)iterator.next();
            Long selectCertificate=(Long)row.get("AUTO_SELECT_CERTIFICATE_FOR_URLS");
            Long certificateTransportEnforcement=(Long)row.get("CERTIFICATE_TRANSPARENCY_ENFORCEMENT_DISABLED");
            Long insecureContentAllowedForUrls=(Long)row.get("INSECURE_CONTENT_ALLOWED_FOR_URLS");
            Long safeBrowsingAllowListDomains=(Long)row.get("SAFE_BROWSING_ALLOWLIST_DOMAINS");
            Long overrideSecurityRestriction=(Long)row.get("OVERRIDE_SECURITY_RESTRICTIONS_ON_INSECURE_ORIGIN"); 
            Long webRtcLocalIPsAllowedURLs=(Long)row.get("WEBRTC_LOCAL_IPS_ALLOWED_URLS");
            payload=new MacChromiumEdgeURLSpecificSecurityPayload(1,"MDM", "Chromium Edge Security Policy for URL", "Edge URL Security");
            // The array is reused across the six settings, and each branch overwrites it before
            // passing it on, so no setting receives another's domains.
            String[] sites=new String[0];
            // Example: a value of -1 skips this block and the setter is never called, while an id
            // whose lookup returns no domains still sets an empty array.
            if(selectCertificate != null && selectCertificate != -1l){
                sites=getSiteList(selectCertificate);
                payload.setSelectCertificate(sites);
            }
            if(certificateTransportEnforcement != null && certificateTransportEnforcement != -1l){
                sites=getSiteList(certificateTransportEnforcement);
                payload.setCertificateTransportEnforcement(sites);
            }
            if(insecureContentAllowedForUrls != null && insecureContentAllowedForUrls != -1l){
                sites=getSiteList(insecureContentAllowedForUrls);
                payload.setInsecureContentAllowedForUrls(sites); 
            }
            if(safeBrowsingAllowListDomains != null && safeBrowsingAllowListDomains != -1l){
                sites=getSiteList(safeBrowsingAllowListDomains);
                payload.setSafeBrowsingAllowListDomains(sites); 
            }
            if(overrideSecurityRestriction != null && overrideSecurityRestriction != -1l){
                sites=getSiteList(overrideSecurityRestriction);
                payload.setOverrideSecurityRestrictionsOnInsecureOrigin(sites);
            }
            if(webRtcLocalIPsAllowedURLs != null && webRtcLocalIPsAllowedURLs != -1l){
                sites=getSiteList(webRtcLocalIPsAllowedURLs);
                payload.setWebRtcLocalIpsAllowedUrls(sites);
            }
        }
        return payload == null ? null : payload.getPayloadArray();
    }
    
    /**
     * Resolves one stored id through getAvailableWebDomainInGroups and copies each webdomain_name,
     * in order, into an array sized to the JSON array; a missing available_webdomains key or name
     * makes the org.json getters throw JSONException.
     */
    private String[] getSiteList(Long siteId){
        JSONArray domainsArr = (new WebDomainsUtil()).getAvailableWebDomainInGroups(siteId).getJSONArray("available_webdomains");
        String[] sites = new String[domainsArr.length()];
        for(int i=0;i<domainsArr.length();i++){
            sites[i] = domainsArr.getJSONObject(i).getString("webdomain_name");
        }
        return sites;
    }
}
