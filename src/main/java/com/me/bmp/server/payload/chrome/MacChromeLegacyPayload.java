/*
 * Holds three legacy Chrome policy keys in an inner IOSPayload's dictionary, which
 * getPayloadArray() exposes as a one-element array.
 */
package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromeLegacyPayload extends IOSPayload {

	IOSPayload payload = null;
	
	public MacChromeLegacyPayload(int payloadVersion , String payloadOrganization, String payloadIdentifier,String payloadDisplayName, String payloadType){
		payload = new IOSPayload(payloadVersion,payloadType,payloadOrganization,payloadIdentifier,payloadDisplayName);
	}

	/**
	 * The domain list arrives as an untyped Object and is stored here without conversion.
	 */
	public void setURLSpecificSameSiteCookieBehavior(Object value) throws JSONException {
		payload.getPayloadDict().put("LegacySameSiteCookieBehaviorEnabledForDomainList", value);
	}

	public void setSSLVersionMin(String value) throws JSONException {
		// An empty string leaves SSLVersionMin unset, or keeps any value set earlier. A null
		// argument throws NullPointerException from length().
		if(value.length() !=0){
			payload.getPayloadDict().put("SSLVersionMin",value);
		}
	}

	public void setCertificateTransparencyEnforcementDisabledForLegacyCas(Object value) {
		payload.getPayloadDict().put("CertificateTransparencyEnforcementDisabledForLegacyCas", value);
	}
	
	@Override
	public IOSPayload[] getPayloadArray(){
		IOSPayload[] payloadArray = {payload};

		return payloadArray;
	}

}
