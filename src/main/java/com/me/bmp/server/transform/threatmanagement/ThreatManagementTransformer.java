/*
 * Turns "ThreatPrevention" rows into a ThreatPreventionPayload, fanning single columns out to
 * several browser-specific setters. Each row builds a new payload, finalises its content and
 * stamps it with the row's CONFIG_DATA_ITEM_ID as the payload UUID, so with several rows only the
 * last one is returned. A column is skipped only when it is null. Unlike the Mac transformer, a -1
 * value is passed through to the setters. Any exception is logged at SEVERE and the method returns
 * null, so callers never receive a partly built payload.
 */
package com.me.bmp.server.transform.threatmanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.threatprevention.ThreatPreventionPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreatManagementTransformer
{
	public CommonPayload createPayload(DataObject dataObject)
    {
		ThreatPreventionPayload payload = null;
        try
        {
            for ( Iterator iterator = dataObject.getRows("ThreatPrevention"); iterator.hasNext(); )
            {
                Row row = (Row) iterator.next();
                // This ID is read as a Long and is used only at the end of the loop as the payload
                // UUID.
                Long configdataItem = (Long) row.get("CONFIG_DATA_ITEM_ID");
                Integer phising = (Integer) row.get("PHISHING");
                Integer block_bho = (Integer) row.get("BLOCK_BHO");
                Integer zone_elevation = (Integer) row.get("ZONE_ELEVATION");
                Integer flash_restriction = (Integer) row.get("FLASH_RESTRICTION");
                Integer ie_plugin_active_x = (Integer) row.get("IE_PLUGIN_ACTIVE_X");
                Integer allow_ie_scripting = (Integer) row.get("ALLOW_IE_SCRIPTING");
                Integer active_x_invalid_signature = (Integer) row.get("INVALID_SIGNATURE_ACTIVEX");

                Integer certificate_ensurance = (Integer) row.get("CERTIFICATE_ENSURANCE");
                Integer cert_revoc = (Integer) row.get("CERTIFICATE_REVOCATION");
                Integer download_restriction = (Integer) row.get("DOWNLOAD_RESTRICTION");
                Integer safe_browsing_trusted_sources = (Integer) row.get("SAFEBROWSING_TRUSTED_SOURCES");
                Integer abusive_experience_intervention = (Integer) row.get("ABUSIVE_EXPERIENCE_INTERVENTION");
                Integer ads_settings = (Integer) row.get("ADS_SETTING_INTRUSIVE_SITES");
                Integer third_party_blocking = (Integer) row.get("THIRD_PARTY_BLOCKING_ENABLED");

                // A new payload is created per row, which replaces the one from the previous
                // iteration.
                payload = new ThreatPreventionPayload("3.0", "com.me.bmp.threadpreventionpayload", "Threat Policy");
                        
                // setSafeBrowsingEnabled receives the raw value, and then 2 is mapped to 1 for all
                // the remaining setters. For example, a stored 2 enables safe browsing with 2, but
                // the SmartScreen, V8/V9, override, zone and Firefox setters all get 1. Values
                // other than 2 pass through unchanged.
                if (phising != null) {
                    payload.setSafeBrowsingEnabled(phising);
                    if(phising == 2) {
                    	phising = 1;
                    }
                    payload.setDisableSafeBrowsingProceedAnyway(phising);
                    payload.setPreventSmartScreenPromptOverride(phising);
                    payload.setPreventSmartScreenPromptOverrideForFiles(phising);
                    payload.setAllowSmartScreen(phising);
                    payload.setEnabledV9(phising);
                    payload.setEnabledV8(phising);
                    payload.setPreventOverride(phising);
                    payload.setZoneSmartScreenFilter(phising);
                    payload.setFFSafeBrowsing(phising);
                }

                // One certificate setting is applied to four setters: bad-certificate warnings,
                // SSL error override, ignoring certificate errors, and the Firefox equivalent.
                if (certificate_ensurance != null) {
                    payload.setWarnOnBadCertRecieving(certificate_ensurance);
                    payload.setSSLErrorOverrideAllowed(certificate_ensurance);
                    payload.setPreventIgnoreCertErrors(certificate_ensurance);
                    payload.setPreventIgnoreCertErrorsInFireFox(certificate_ensurance);
                }

                if(cert_revoc != null) {
                    payload.setCertificateRevocation(cert_revoc);
                }
                
                if (block_bho != null) {
                    payload.setEnableBrowserExtension(block_bho);
                }

                if (zone_elevation != null) {
                    payload.setFeaturedZoneElevation(zone_elevation);
                }
                
                // The flash restriction value feeds both the IE flash setting and the general
                // allow-flash setting.
                if (flash_restriction != null) {
                    payload.setDisableFlashInIE(flash_restriction);
                    payload.setAllowFlash(flash_restriction);
                }
                
                if (ie_plugin_active_x != null) {
                    payload.setZoneSettings(ie_plugin_active_x);
                }
                
                if (allow_ie_scripting != null) {
                    payload.setZoneScripting(allow_ie_scripting);
                }
                
                if (active_x_invalid_signature != null) {
                    payload.setRunInvalidActiveX(active_x_invalid_signature);
                }

                // The download restriction also sets the zone file-download policy, so the two
                // always carry the same value.
                if (download_restriction != null) {
                    payload.setDownloadRestriction(download_restriction);
                    payload.setZoneFileDownload(download_restriction);
                }
                
               if (safe_browsing_trusted_sources != null) {
                    payload.setSafeBrowsingTrustedSources(safe_browsing_trusted_sources);
               }
               
               if (abusive_experience_intervention != null) {
                    payload.setAbusiveExperienceIntervention(abusive_experience_intervention);
               }
               
               if (ads_settings != null) {
                    payload.setAdsSettings(ads_settings);
               }
               
               if (third_party_blocking != null) {
                    payload.setThirdPartyBlocking(third_party_blocking);
               }

                // Content is assembled only after every applicable setter has run. Setters called
                // after this line would not be reflected in the content built here.
                payload.setPayloadContent();
                // If CONFIG_DATA_ITEM_ID is null, the payload UUID is set from null.
                payload.setPayloadUUID(configdataItem);

            }
        }
        catch(Exception exp) {
        	Logger.getLogger(ThreatManagementTransformer.class.getName()).log(Level.SEVERE, "Exception while creating threat prevention payload", exp);
        	// Clearing the payload ensures a failure mid-row returns null rather than a partially
        	// populated payload.
        	payload = null;
        }
        
        return payload;
		
	}
}
