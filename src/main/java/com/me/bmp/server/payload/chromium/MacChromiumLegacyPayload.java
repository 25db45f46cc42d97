/*
 * Writes legacy SameSite cookie, minimum TLS version and certificate transparency policies for Mac
 * Chromium into a wrapped ChromiumIOSPayload, whose array getPayloadArray returns.
 */
package com.me.bmp.server.payload.chromium;

import com.me.bmp.server.payload.ChromiumIOSPayload;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumLegacyPayload extends IOSPayload{

	ChromiumIOSPayload payload = null;
	
	public MacChromiumLegacyPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName){
		payload = new ChromiumIOSPayload(payloadVersion, payloadOrganization, payloadIdentifier, payloadDisplayName);
	}
	
	public void setSameSiteCookieBehavior(Integer value) throws JSONException{
		// The number is stored as text: 1 becomes "1", and a null Integer becomes "null".
		payload.setProperty("LegacySameSiteCookieBehaviorEnabled",  String.valueOf(value));
	}
	
	/**
	 * The domain list object is forwarded as is.
	 */
	public void setURLSpecificSameSiteCookieBehavior(Object value) throws JSONException{
		payload.setProperty("LegacySameSiteCookieBehaviorEnabledForDomainList",  value);
	}
	
	public void setSSLVersionMin(String value) throws JSONException{
		// An empty string leaves SSLVersionMin unset, while a null value throws
		// NullPointerException here.
		if(!value.isEmpty()){
			payload.setProperty("SSLVersionMin",  value);
		}
	}
    
    public void setCertificateTransparencyEnforcementDisabledForLegacyCas(Object value){
		payload.setProperty("CertificateTransparencyEnforcementDisabledForLegacyCas",  value);
	}
    
    public IOSPayload[] getPayloadArray() {
        return payload.getPayloadArray();
    }
}
