/*
 * Collects Chrome homepage, startup and import settings into the dictionary of an inner IOSPayload
 * built by the constructor, which getPayloadArray() returns as its only element. Integer flags
 * become booleans that are true only for 1. The strings, the restore-on-startup integer and the
 * URL object are stored as passed.
 */
package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromeHomepagePayload extends IOSPayload {

	IOSPayload payload = null;
	
	public MacChromeHomepagePayload(int payloadVersion , String payloadOrganization, String payloadIdentifier,String payloadDisplayName, String payloadType){
		payload = new IOSPayload(payloadVersion,payloadType,payloadOrganization,payloadIdentifier,payloadDisplayName);
	}
	
	public void setHomepageIsNewTabPage(Integer value) throws JSONException {
		boolean val =false;
		if(value ==1){
			val = true;
		}
		payload.getPayloadDict().put("HomepageIsNewTabPage", val);
	}

	public void setHomepageLocation(String value) throws JSONException {
		payload.getPayloadDict().put("HomepageLocation", value);
	}

	public void setRestoreOnStartup(Integer value) throws JSONException {
		payload.getPayloadDict().put("RestoreOnStartup", value);
	}

	/**
	 * The parameter is an untyped Object, so the caller chooses the list type; this method hands
	 * it to the dictionary's put without converting it.
	 */
	public void setRestoreOnStartupURLs(Object startUpUrlArray) throws JSONException {
		payload.getPayloadDict().put("RestoreOnStartupURLs", startUpUrlArray);
	}

	public void setNewTabPageLocation(String value) {
		payload.getPayloadDict().put("NewTabPageLocation", value);
	}

	public void setHomeButton(Integer value) {
		boolean val = false;
		if (value==1) {
			val=true;
		}
		payload.getPayloadDict().put("ShowHomeButton", val);

	}

	public void setImportSavedPasswords(Integer value) {
		// value==1 unboxes the Integer, so null throws NullPointerException, while 0 and 2 both
		// give false.
		payload.getPayloadDict().put("ImportSavedPasswords", value==1);
	}
	
	public void setImportAutofillFormData(Integer value) {
		payload.getPayloadDict().put("ImportAutofillFormData", value==1);
	}
	
	public void setImportHomepage(Integer value) {
		payload.getPayloadDict().put("ImportHomepage", value==1);
	}
	
	@Override
	public IOSPayload[] getPayloadArray(){
		IOSPayload[] payloadArray = {payload};

		return payloadArray;
	}
}
