/*
 * Builds macOS Firefox proxy settings in an NSDictionary that setPayloadContent places under Proxy
 * in one inner IOSPayload for org.mozilla.firefox; getPayloadArray returns only that inner
 * payload, so setPayloadContent must run before the array is used.
 */
package com.me.bmp.server.payload.firefox;

import com.dd.plist.NSDictionary;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacFirefoxProxyPayload extends IOSPayload{

	IOSPayload payload = null;

        public MacFirefoxProxyPayload(int payloadVersion,String payloadOrganization,String payloadIdentifier, String payloadDisplayName){
                payload = new IOSPayload(payloadVersion, "org.mozilla.firefox", payloadOrganization, payloadIdentifier, payloadDisplayName);
                payload.getPayloadDict().put("EnterprisePoliciesEnabled", true);
	}

	NSDictionary temp = new NSDictionary();

	public void setProxyMode(String value) throws JSONException {
		// An empty mode leaves both Mode and Locked absent.
		if (!value.isEmpty()) {
			temp.put("Mode", value);
			temp.put("Locked", true);
		}
	}

	public void setProxyPacUrl(String value) throws JSONException {
		temp.put("AutoConfigURL", value);
	}

	public void setProxyServer(String value) throws JSONException {
		// A non-empty server also sets UseHTTPProxyForAllProtocols; an empty server adds neither
		// key.
		if (!value.isEmpty()) {
			temp.put("HTTPProxy", value);
			temp.put("UseHTTPProxyForAllProtocols", true);
		}
	}

	public void setProxyBypassList(Object value) {
		// Accepts any Object and hands it to NSDictionary.put as is.
		temp.put("Passthrough", value);
	}

	@Override
	public void setPayloadContent() {
               payload.getPayloadDict().put("Proxy", temp);
	}
	
        @Override
        public IOSPayload[] getPayloadArray(){
            return new IOSPayload[]{payload};
        }

}
