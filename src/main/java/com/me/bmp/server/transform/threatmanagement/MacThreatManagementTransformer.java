/*
 * Reads each row of the "ThreatPrevention" table in the given DataObject and maps its setting
 * columns onto a Mac threat-prevention payload, returned in its array form. A fresh payload is
 * built for every row, so when several rows exist only the last row's settings are returned. With
 * no rows, or when an exception is thrown before the first payload is built, the result is null.
 * An exception is logged and does not reset the payload, so a payload partly configured when the
 * exception hit is still returned.
 */
package com.me.bmp.server.transform.threatmanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.threatprevention.MacThreatPreventionPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MacThreatManagementTransformer
{
	public IOSPayload[] createPayload(DataObject dataObject)
    {
		MacThreatPreventionPayload payload = null;
        try
        {
            for ( Iterator iterator = dataObject.getRows("ThreatPrevention"); iterator.hasNext(); )
            {
                Row row = (Row) iterator.next();
                Integer phising = (Integer) row.get("PHISHING");
                Integer flash_restriction = (Integer) row.get("FLASH_RESTRICTION");
                Integer certificate_ensurance = (Integer) row.get("CERTIFICATE_ENSURANCE");
                Integer download_restriction = (Integer) row.get("DOWNLOAD_RESTRICTION");
                Integer ads_settings = (Integer) row.get("ADS_SETTING_INTRUSIVE_SITES");
                Integer abusive_experience_intervention = (Integer) row.get("ABUSIVE_EXPERIENCE_INTERVENTION");

                // The payload is replaced on every pass, so settings from earlier rows do not
                // carry over into the returned result.
                payload = new MacThreatPreventionPayload(1, "MDM", "ThreatPolicy", "Threat Prevention");
                        
                // Both null and -1 mean the setting is not configured, and its setters are
                // skipped. The raw value goes to setSafeBrowsingEnabled, and then 2 is collapsed
                // to 1 for the remaining setters. For example, a stored 2 gives
                // setSafeBrowsingEnabled(2) but gives 1 to the proceed-anyway and Firefox setters,
                // while 0 or 1 reaches all three unchanged.
                if (phising != null && phising != -1) {
                    payload.setSafeBrowsingEnabled(phising);
                    if(phising == 2) {
                    	phising = 1;
                    }
                    payload.setDisableSafeBrowsingProceedAnyway(phising);
                    payload.setFFSafeBrowsing(phising);
                }

                // A single CERTIFICATE_ENSURANCE value drives both the SSL-error-override setting
                // and the Firefox certificate-error setting.
                if (certificate_ensurance != null && certificate_ensurance != -1) {
                    payload.setSSLErrorOverrideAllowed(certificate_ensurance);
                    payload.setPreventIgnoreCertErrorsInFireFox(certificate_ensurance);
                }

                if (flash_restriction != null && flash_restriction != -1) {
                    payload.setAllowFlashinFF(flash_restriction);
                }

                if (download_restriction != null && download_restriction != -1) {
                    payload.setDownloadRestriction(download_restriction);
                }

               if (ads_settings != null && ads_settings != -1) {
                    payload.setAdsSettings(ads_settings);
               }
               
               if (abusive_experience_intervention != null && abusive_experience_intervention != -1) {
                    payload.setAbusiveExperienceIntervention(abusive_experience_intervention);
               }
                      
                // This runs for every row whatever columns were set, so it is applied even when
                // all the optional settings above were skipped.
                payload.setDisableSecurityByPass();

            }
        }
        catch (Exception exp)
        {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing MacThreatManagementTransformer", exp);
        }

        // Null here means no row was processed, either because the table had no rows or because
        // the exception came before the first payload was built.
        return payload == null ? null : payload.getPayloadArray();
    }
}
