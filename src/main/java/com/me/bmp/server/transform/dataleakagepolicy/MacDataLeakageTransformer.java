/*
 * Reads the DataLeakagePolicy rows of a DataObject into a MacDataLeakagePayload and returns its
 * payload array. Each row gets a fresh payload. A column is passed to its setters only when it is
 * neither null nor -1, so a stored -1 leaves that setting untouched. Only the payload of the last
 * row is returned; exceptions are logged, not rethrown.
 */
package com.me.bmp.server.transform.dataleakagepolicy;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.dataleakagepolicy.MacDataLeakagePayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MacDataLeakageTransformer {
    
	/**
	 * Unlike DataLeakageTransformer, this reads no CONFIG_DATA_ITEM_ID and calls neither
	 * setPayloadContent nor setPayloadUUID; the payload goes straight to getPayloadArray.
	 * BACKGROUND_PROCESSING is not read here.
	 */
	public IOSPayload[] createPayload(DataObject DO) {
		Iterator iterator;
	    Row row;
	    Integer chrmPrintEnabled                        = null;
	    Integer chrmAutofillEnabled                     = null;
	    Integer chrmAllowFileSelectionDialog                = null;
	    Integer chrmSyncDisabled                        = null;
	    Integer chrmCastingAndScreenshotAllowed                 = null;
	    Integer chrmSavingBrowsingHistoryDisabled               = null;
	    Integer chrmAllowPasswordManager                        = null;
	    Integer chrmAllowThirdPartyCookies                      = null;
	    Integer chrmSitePerProcess                              = null;
	    Integer chrmNetworkPrediction                           = null;
	    Integer chrmSearchSuggestion                            = null;
	    Integer chrmMetricsReportingToGoogle                    = null;
	    Integer chrmDownloadPrompt                              = null;
	    Integer chrmBrowserHistoryDeletion                      = null;
	    
	    MacDataLeakagePayload payload=null;

        try{
            // If getRows throws, payload stays null and the method returns null after logging.
            iterator  = DO.getRows("DataLeakagePolicy");
           
           while (iterator.hasNext()){
            row=(Row)iterator.next();
            // Each pass overwrites all fourteen locals from the current row, so a value never
            // carries from one row into the next.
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
        	chrmSearchSuggestion = (Integer) row.get("SEARCH_SUGGESTION");
        	chrmMetricsReportingToGoogle = (Integer) row.get("METRICS_REPORTING_TO_GOOGLE");
        	chrmDownloadPrompt = (Integer) row.get("DOWNLOAD_PROMPT");
        	chrmBrowserHistoryDeletion = (Integer) row.get("BROWSER_HISTORY_DELETION");
        	// Rebuilding the payload on every row means rows A then B yield only B's settings; the
        	// constructor arguments are passed through unchanged.
        	payload =  new MacDataLeakagePayload(1, "MDM", "Data Leakage Policy","Data Leakage");
            // The null test runs first because the -1 comparison unboxes the Integer. For example,
            // PRINTING_ENABLED = 0 calls setPrintingEnabled(0), while -1 or null skips the call.
            if (chrmPrintEnabled != null && chrmPrintEnabled != -1) {
                payload.setPrintingEnabled(chrmPrintEnabled);
            }

            if (chrmAllowFileSelectionDialog != null && chrmAllowFileSelectionDialog != -1) {
                payload.setAllowFileSelectionDialog(chrmAllowFileSelectionDialog);
            }
            
            if (chrmSyncDisabled != null && chrmSyncDisabled != -1) {
                payload.setSyncDisabled(chrmSyncDisabled);
            }

            // Autofill fans out to two setters, for Chrome addresses and credit cards; the IE
            // autofill setter used by DataLeakageTransformer is not called here.
            if (chrmAutofillEnabled != null && chrmAutofillEnabled != -1) {
                payload.setAllowAutoFillAddressChrome(chrmAutofillEnabled);
                payload.setAllowAutoFillCreditCardChrome(chrmAutofillEnabled);
            }

            if (chrmSyncDisabled != null && chrmSyncDisabled != -1) {
                payload.setSyncDisabled(chrmSyncDisabled);
            }
            
            // The password manager value goes to two setters here, not the four used by
            // DataLeakageTransformer.
            if (chrmAllowPasswordManager != null && chrmAllowPasswordManager != -1) {
                payload.setPasswordManagerEnabled(chrmAllowPasswordManager);
                payload.setPasswordManagerEnabledinFF(chrmAllowPasswordManager);
            }
            
            if (chrmCastingAndScreenshotAllowed != null && chrmCastingAndScreenshotAllowed != -1) {
                payload.setEnableMediaRouter(chrmCastingAndScreenshotAllowed);
            }

            if (chrmSavingBrowsingHistoryDisabled != null && chrmSavingBrowsingHistoryDisabled != -1) {
                // The same value feeds both history setters.
                payload.setSavingBrowsingHistoryDisabled(chrmSavingBrowsingHistoryDisabled);
                payload.setSavingBrowsingHistoryDisabledInFF(chrmSavingBrowsingHistoryDisabled);
            }
            
            if (chrmAllowThirdPartyCookies != null && chrmAllowThirdPartyCookies != -1) {
                payload.setAllowThirdPartyCookies(chrmAllowThirdPartyCookies);
            }
            
            if (chrmSitePerProcess != null && chrmSitePerProcess != -1) {
                payload.setSitePerProcess(chrmSitePerProcess);
            }

            if (chrmNetworkPrediction != null && chrmNetworkPrediction != -1) {
                payload.setNetworkPrediction(chrmNetworkPrediction);
            }
            
            if (chrmSearchSuggestion != null && chrmSearchSuggestion != -1) {
                payload.setSearchSuggestEnabled(chrmSearchSuggestion);
            }
            if (chrmMetricsReportingToGoogle != null && chrmMetricsReportingToGoogle != -1) {
                payload.setMetricsReportingEnabled(chrmMetricsReportingToGoogle);
            }
            
            if (chrmDownloadPrompt != null && chrmDownloadPrompt != -1) {
                payload.setPromptForDownload(chrmDownloadPrompt);
            }   
            
            if (chrmBrowserHistoryDeletion != null && chrmBrowserHistoryDeletion != -1) {
                payload.setAllowDeletingHistory(chrmBrowserHistoryDeletion);
            }          							
           }
        }catch (Exception e){
        	// Any failure, whether from reading rows or from a setter, is logged at WARNING with
        	// its stack trace. The method then falls through to the return with the payload as it
        	// stood.
        	Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing MacDataLeakageTransformer", e);
        }
        
		// no rows, or the lookup failed before a payload was built
		return payload == null ? null : payload.getPayloadArray();
	}
}
