/*
 * Builds homepage, startup and import policies for a Mac Chromium profile by writing each value
 * under a fixed key into a ChromiumIOSPayload held in a field. Strings, the startup code and the
 * URL list pass through as given. The yes/no settings become booleans that are true only for 1.
 */
package com.me.bmp.server.payload.chromium;

import com.me.bmp.server.payload.ChromiumIOSPayload;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumHomepagePayload extends IOSPayload{

	ChromiumIOSPayload payload = null;
	
	public MacChromiumHomepagePayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName){
		payload = new ChromiumIOSPayload(payloadVersion, payloadOrganization, payloadIdentifier, payloadDisplayName);
	}
	
	public void setHomepageIsNewTabPage(Integer value) throws JSONException{
		boolean val = false;
		if(value == 1) { val=true; }
		payload.setProperty("HomepageIsNewTabPage",  val);
	}
	
	public void setHomepageLocation(String value) throws JSONException{
		payload.setProperty("HomepageLocation", value);
	}
	
	public void setRestoreOnStartup(Integer value) throws JSONException{
		payload.setProperty("RestoreOnStartup", value);
	}
	
	/**
	 * The URL list is forwarded as whatever object the caller built, with no check of its type or
	 * contents.
	 */
	public void setRestoreOnStartupURLs(Object startUpUrlArray) throws JSONException{
		payload.setProperty("RestoreOnStartupURLs", startUpUrlArray);
	}
	
	public void setNewTabPageLocation(String value){
		payload.setProperty("NewTabPageLocation", value);
	}
	
	public void setHomeButton(Integer value){
		boolean val = false;
		if(value == 1) { val=true; }
		payload.setProperty("ShowHomeButton",  val);
	}
    
    /**
     * value == 1 unboxes the Integer, so a null value throws NullPointerException rather than
     * giving false.
     */
    public void setImportSavedPasswords(Integer value){
		payload.setProperty("ImportSavedPasswords",  value == 1 );
	}
    
    public void setImportAutofillFormData(Integer value){
		payload.setProperty("ImportAutofillFormData",  value == 1 );
	}
    
    public void setImportHomepage(Integer value){
		payload.setProperty("ImportHomepage",  value == 1 );
	}
    
    public IOSPayload[] getPayloadArray() {
        return payload.getPayloadArray();
    }
}
