/*
 * Reads the DataLeakagePolicy rows of a DataObject and turns a row's integer settings into a
 * DataLeakagePayload. For each row a fresh payload is built, and every non-null column is passed
 * to one or more setters. setPayloadContent and setPayloadUUID then finish it, so when several
 * rows exist only the last row's payload is returned. Any exception is caught, and the method
 * returns whatever payload was last assigned, or null if none was.
 */
package com.me.bmp.server.transform.dataleakagepolicy;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.dataleakagepolicy.DataLeakagePayload;

import java.util.Iterator;

public class DataLeakageTransformer {
    
	/**
	 * Returns null for an empty table. Unlike MacDataLeakageTransformer, -1 is not filtered out:
	 * any non-null value, including -1, reaches its setter.
	 */
	public CommonPayload createPayload(DataObject DO) {
		Iterator iterator;
        Row row;
        Integer chrmPrintEnabled                        = null;
        Integer chrmAutofillEnabled                     = null;
        Integer chrmAllowFileSelectionDialog      		= null;
        Integer chrmSyncDisabled                      	= null;
        Integer chrmCastingAndScreenshotAllowed         = null;
		Integer chrmSavingBrowsingHistoryDisabled 		= null;
		Integer chrmAllowPasswordManager 				= null;
		Integer chrmAllowThirdPartyCookies 				= null;
		Integer chrmSitePerProcess 						= null;
		Integer chrmNetworkPrediction 					= null;
		Integer chrmSearchSuggestion 					= null;
		Integer chrmBackgroundProcessing 				= null;
		Integer chrmMetricsReportingToGoogle 			= null;
		Integer chrmDownloadPrompt 						= null;
		Integer chrmBrowserHistoryDeletion 				= null;
		// Set from each row's CONFIG_DATA_ITEM_ID and used as that payload's UUID; it stays null
		// if the column is empty.
		Long groupid =null;
		DataLeakagePayload payload=null;

        try{
            // An exception here, before any row is read, leaves payload null.
            iterator  = DO.getRows("DataLeakagePolicy");
           
           while (iterator.hasNext()){
            row=(Row)iterator.next();
            groupid = (Long)row.get("CONFIG_DATA_ITEM_ID");
            chrmPrintEnabled = (Integer)row.get("PRINTING_ENABLED");
            chrmAutofillEnabled = (Integer)row.get("AUTO_FILL_ENABLED");
            chrmAllowFileSelectionDialog = (Integer)row.get("ALLOW_FILE_SELECTION_DIALOG");
            chrmSyncDisabled = (Integer)row.get("SYNC_DISABLED");
            chrmCastingAndScreenshotAllowed = (Integer)row.get("CASTING_AND_SCREENSHOT");
            chrmSavingBrowsingHistoryDisabled = (Integer) row.get("SAVING_BROWSING_HISTORY_DISABLED");
            chrmAllowPasswordManager = (Integer) row.get("ALLOW_PASSWORD_MANAGER");
            chrmAllowThirdPartyCookies = (Integer) row.get("ALLOW_THIRD_PARTY_COOKIES");
            chrmSitePerProcess = (Integer) row.get("SITE_PER_PROCESS");
            chrmNetworkPrediction = (Integer) row.get("NETWORK_PREDICTION");
            chrmBackgroundProcessing = (Integer) row.get("BACKGROUND_PROCESSING");
            chrmSearchSuggestion = (Integer) row.get("SEARCH_SUGGESTION");
            chrmMetricsReportingToGoogle = (Integer) row.get("METRICS_REPORTING_TO_GOOGLE");
            chrmDownloadPrompt = (Integer) row.get("DOWNLOAD_PROMPT");
            chrmBrowserHistoryDeletion = (Integer) row.get("BROWSER_HISTORY_DELETION");
            // Replacing the payload on every row discards what earlier rows set: with rows A then
            // B, only B's settings and group id appear in the result.
            payload =  new DataLeakagePayload("3.0", "com.me.bmp.dataleakagepolicy","Data Leakage Policy");
            if (chrmPrintEnabled != null) {
                payload.setPrintingEnabled(chrmPrintEnabled);
            }

            if (chrmAllowFileSelectionDialog != null) {
            	payload.setAllowFileSelectionDialog(chrmAllowFileSelectionDialog);
            }
            
            if (chrmSyncDisabled != null) {
            	payload.setSyncDisabled(chrmSyncDisabled);
            }

            if (chrmAutofillEnabled != null) {
                // One column drives three setters, so the same value applies to the IE autofill
                // setting and to the Chrome address and credit card autofill settings.
                payload.setAllowAutoFillIE(chrmAutofillEnabled);
                payload.setAllowAutoFillAddressChrome(chrmAutofillEnabled);
                payload.setAllowAutoFillCreditCardChrome(chrmAutofillEnabled);
            }

            if (chrmSyncDisabled != null) {
                payload.setSyncDisabled(chrmSyncDisabled);
            }
            
            if (chrmAllowPasswordManager != null ) {
                // The password manager value is likewise copied unchanged to four setters.
                payload.setAllowPasswordManagerIE(chrmAllowPasswordManager);
                payload.setPasswordManagerEnabled(chrmAllowPasswordManager);
                payload.setPasswordManagerEnabledinFF(chrmAllowPasswordManager);
                payload.setPasswordManagerEnabledFF(chrmAllowPasswordManager);
            }
            
            if (chrmCastingAndScreenshotAllowed != null) {
                payload.setEnableMediaRouter(chrmCastingAndScreenshotAllowed);
            }

            if (chrmSavingBrowsingHistoryDisabled != null) {
                // Both history setters, the general one and the FF one, receive the same value.
                payload.setSavingBrowsingHistoryDisabled(chrmSavingBrowsingHistoryDisabled);
                payload.setSavingBrowsingHistoryDisabledInFF(chrmSavingBrowsingHistoryDisabled);
            }
            
            if (chrmAllowThirdPartyCookies != null) {
                payload.setAllowThirdPartyCookies(chrmAllowThirdPartyCookies);
            }
            
            if (chrmSitePerProcess != null) {
                payload.setSitePerProcess(chrmSitePerProcess);
            }

            if (chrmNetworkPrediction != null) {
                payload.setNetworkPrediction(chrmNetworkPrediction);
            }
            
            if (chrmSearchSuggestion != null) {
                payload.setSearchSuggestEnabled(chrmSearchSuggestion);
            }
            
            if (chrmBackgroundProcessing != null) {
                payload.setBackgroundModeEnabed(chrmBackgroundProcessing);
            }
            
            if (chrmMetricsReportingToGoogle != null) {
                payload.setMetricsReportingEnabled(chrmMetricsReportingToGoogle);
            }
            
            if (chrmDownloadPrompt != null) {
                payload.setPromptForDownload(chrmDownloadPrompt);
            }   
            if (chrmBrowserHistoryDeletion != null) {
                payload.setAllowDeletingHistory(chrmBrowserHistoryDeletion);
            }          							
            // Must run after all setters so the built content includes them; if it throws, the
            // catch below leaves this row's payload as the result without a UUID.
            payload.setPayloadContent();
            payload.setPayloadUUID(groupid);
           }
        }catch (Exception e){
        }
        
		return payload;

	}
}
