/*
 * Sets sign-in, profile and download policies for Mac Chromium by writing each value under a fixed
 * key into a wrapped ChromiumIOSPayload, whose array getPayloadArray returns. Flags become
 * booleans that are true only for 1, while BrowserSignin and the string settings pass through
 * unchanged.
 */
package com.me.bmp.server.payload.chromium;

import com.me.bmp.server.payload.ChromiumIOSPayload;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumSignInPayload extends IOSPayload{

	ChromiumIOSPayload payload = null;
	
	public MacChromiumSignInPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName){
		payload = new ChromiumIOSPayload(payloadVersion, payloadOrganization, payloadIdentifier, payloadDisplayName);
	}
	
	public void setAddPerson(Integer value) throws JSONException{
		boolean val=false;
		if(value==1){val=true;}
		payload.setProperty("BrowserAddPersonEnabled", val);
	}
	
	/**
	 * Kept as an integer code rather than a boolean, so values other than 0 and 1 are stored as
	 * given.
	 */
	public void setBrowserSignin(Integer value) throws JSONException{
		payload.setProperty("BrowserSignin", value);
	}
	
	public void setGuestMode(Integer value) throws JSONException{
		boolean val=false;
		if(value==1){val=true;}
		payload.setProperty("BrowserGuestModeEnabled", val);
	}
	
	public void setForceEphemeral(Integer value) throws JSONException{
		boolean val=false;
		if(value==1){val=true;}
		payload.setProperty("ForceEphemeralProfiles", val);
	}
	
	public void setSignInPattern(String value) throws JSONException{
		payload.setProperty("RestrictSigninToPattern", value);
	}
	
	public void setDownloadDirectory(String value) throws JSONException{
		payload.setProperty("DownloadDirectory", value);
	}
    
    /**
     * The method name and key differ: the string is written to AllowedDomainsForApps.
     */
    public void setConsumerAccount(String value){
		payload.setProperty("AllowedDomainsForApps", value);
	}
    
    /**
     * A null Integer throws NullPointerException on the comparison instead of storing false.
     */
    public void setImportSearchEngine(Integer value){
		payload.setProperty("ImportSearchEngine", (value == 1) );
	}
    
    public IOSPayload[] getPayloadArray() {
        return payload.getPayloadArray();
    }
}
