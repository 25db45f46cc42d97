/*
 * Assembles Mac Chromium proxy policy. Four setters fill the proxySettings dictionary, and
 * setProxySetting writes that dictionary as the single ProxySettings entry of the wrapped
 * ChromiumIOSPayload. Fill the dictionary before calling setProxySetting; without that call, none
 * of the four values reach the payload. The connection limit and WPAD check are written directly.
 */
package com.me.bmp.server.payload.chromium;

import com.dd.plist.NSDictionary;
import com.me.bmp.server.payload.ChromiumIOSPayload;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumProxyPayload extends IOSPayload{

	ChromiumIOSPayload payload = null;
	/**
	 * Starts empty, and each put replaces any earlier value under the same key.
	 */
	NSDictionary proxySettings = new NSDictionary();
	public MacChromiumProxyPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName){
		payload = new ChromiumIOSPayload(payloadVersion, payloadOrganization, payloadIdentifier, payloadDisplayName);
	}
	
	public void setMaxConnectionsPerProxy(Integer value) throws JSONException{
		// Stored as text: 32 becomes "32", and null becomes "null".
		payload.setProperty("MaxConnectionsPerProxy",  String.valueOf(value));
	}
	
	public void setProxyBypassList(Object value) throws JSONException{
		proxySettings.put("ProxyBypassList", value);
	}
	
	public void setProxyMode(String value) throws JSONException{
		proxySettings.put("ProxyMode", value);
	}
	
	public void setProxyPacUrl(String value) throws JSONException{
		proxySettings.put("ProxyPacUrl", value);
	}

	public void setProxyServer(String value) throws JSONException{
		proxySettings.put("ProxyServer", value);
	}
	
	public void setProxySetting() throws JSONException{
		payload.setProperty("ProxySettings", proxySettings);
	}
	
	public void setWPADQuickCheckEnabled(Integer value) throws JSONException{
		payload.setProperty("WPADQuickCheckEnabled",  String.valueOf(value));
	}
    
    public IOSPayload[] getPayloadArray() {
        return payload.getPayloadArray();
    }
}
