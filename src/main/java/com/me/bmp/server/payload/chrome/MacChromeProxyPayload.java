/*
 * Places a prepared proxy settings dictionary under the ProxySettings key of an inner IOSPayload.
 * That inner payload is created in the constructor and returned by getPayloadArray() as the
 * array's only element.
 */
package com.me.bmp.server.payload.chrome;

import com.dd.plist.NSDictionary;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromeProxyPayload extends IOSPayload{

	IOSPayload payload = null;
	
	public MacChromeProxyPayload(int payloadVersion , String payloadOrganization, String payloadIdentifier,String payloadDisplayName, String payloadType){
		payload = new IOSPayload(payloadVersion,payloadType,payloadOrganization,payloadIdentifier,payloadDisplayName);
	}

	public void setProxySetting(NSDictionary proxySettings) throws JSONException {
		// The whole dictionary is nested as one value, and the keys inside it are not checked
		// here.
		payload.getPayloadDict().put("ProxySettings", proxySettings);
	}
	
	@Override
	public IOSPayload[] getPayloadArray(){
		IOSPayload[] payloadArray = {payload};

		return payloadArray;
	}
}
