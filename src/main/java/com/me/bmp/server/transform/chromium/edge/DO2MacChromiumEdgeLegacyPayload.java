/*
 * Builds an Edge legacy settings payload for Mac from the ChromeLegacyPolicy rows of a
 * configuration data object. Each row supplies the SameSite cookie default, a site list for
 * URL-specific cookie behaviour gathered through ConfigSiteRel, and the minimum SSL version. It
 * also supplies an array of legacy CA values read from the whole data object. Any exception is
 * logged rather than thrown, and the method returns the latest row's payload or null.
 */
package com.me.bmp.server.transform.chromium.edge;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.BSPLegacySettingsParamsUtil;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chromium.edge.MacChromiumEdgeLegacyPayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class DO2MacChromiumEdgeLegacyPayload {
    
    public IOSPayload[] createPayload(DataObject dataObject) {
        MacChromiumEdgeLegacyPayload payload = null;
        try{
            Iterator iterator=dataObject.getRows("ChromeLegacyPolicy");
            while(iterator.hasNext()){
                Row row =(Row)iterator.next();
                Long configdataItem=(Long)row.get("CONFIG_DATA_ITEM_ID");
                Integer cookie_config=(Integer)row.get("SAME_SITE_COOKIE");
                String sslVersion=(String)row.get("SSL_MIN_VERSION");
                // Called with the same arguments on every row, since it reads the data object and
                // not the current row; a null result would throw at the length check below and end
                // in the catch.
                String[] certificateTransparencyEnforcementDisabledForLegacyCas=BSPLegacySettingsParamsUtil.getPolicyValuesAsArray(dataObject,1);
                payload=new MacChromiumEdgeLegacyPayload(1,"MDM", "Chromium Edge Legacy Payload", "Edge Legacy");
                Iterator sitesItr = dataObject.getRows("ConfigSiteRel", new Criteria(Column.getColumn("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), configdataItem, 0));
                ArrayList<String> sites=new ArrayList<String>();
                while (sitesItr.hasNext()) {
                    Row dataDomain = (Row) sitesItr.next();
                    Long siteId = (Long) dataDomain.get("SITE_ID");
                    // Site types are handled as in the homepage transform: each type is looked up
                    // per site, the 0xfa00 bits are cleared when all of them are set, and the base
                    // type decides how the site expands.
                    Integer type = (Integer)DBUtil.getValueFromDB("Sites", "SITE_ID", siteId, "SITE_TYPE");
                    // 0xfa00 marks an excluded site; strip it to get the base type
                    boolean exclude = ((type & 0xfa00) == 64000);
                    if (exclude) {
                        type = type ^ 0xfa00;
                    }
                   if (type == 64) { 
                       JSONArray domainsArr = (new WebDomainsUtil()).getAvailableWebDomainInGroups(siteId).getJSONArray("available_webdomains");
                       for(int i=0;i<domainsArr.length();i++){
                           sites.add(domainsArr.getJSONObject(i).getString("webdomain_name"));
                       }
                   } else if (type == WebDomainsUtil.tldTYPE || type == WebDomainsUtil.subdomainTYPE || type == WebDomainsUtil.fullyDEFINEDURLTYPE || type == WebDomainsUtil.domainTYPE) {
                       sites.add((new WebDomainsUtil()).getWebDomain(siteId).getString("url"));
                   }
                }

                if(cookie_config !=null && cookie_config != -1) payload.setSameSiteCookieBehavior(cookie_config);
                // The resolved sites feed the URL-specific cookie behaviour, which is set only
                // when at least one site resolved.
                if(sites.size() > 0) payload.setURLSpecificSameSiteCookieBehavior(sites);
                if(sslVersion !=null && !sslVersion.equalsIgnoreCase("--")) payload.setSSLVersionMin(sslVersion);
                if(certificateTransparencyEnforcementDisabledForLegacyCas.length > 0) payload.setCertificateTransparencyEnforcementDisabledForLegacyCas(certificateTransparencyEnforcementDisabledForLegacyCas);
            }
        }catch(Exception e){
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacChromiumEdgeLegacyPayload", e);
        }
        return payload == null ? null : payload.getPayloadArray();
    }
}
