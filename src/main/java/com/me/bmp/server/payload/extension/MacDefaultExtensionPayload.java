/*
 * Builds macOS managed-preference payloads that push a browser extension to several browsers at
 * once. The constructor creates one IOSPayload for each bundle domain (com.google.Chrome,
 * org.mozilla.firefox, com.microsoft.Edge, com.primeum.Browser) and also a ChromiumIOSPayload.
 * Each setter writes a fixed ExtensionSettings dictionary into the payloads it covers.
 * getPayloadArray gathers the four per-domain payloads and hands them to the Chromium payload to
 * build the final array.
 */
package com.me.bmp.server.payload.extension;

import com.dd.plist.NSDictionary;
import com.me.bmp.server.payload.ChromiumIOSPayload;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacDefaultExtensionPayload extends IOSPayload{

	/**
	 * Each payload is created in the constructor for one bundle domain, with the same version,
	 * organization, identifier and display name and the literal tag "BSP-Default-Extension".
	 */
	IOSPayload chromePayload = null,firefoxPayload = null,edgePayload = null;
        ChromiumIOSPayload chromiumPayload = null;
        IOSPayload ulaaPayload = null;

	public MacDefaultExtensionPayload(int payloadVersion, String payloadOrganization,String payloadIdentifier, String payloadDisplayName){
		chromePayload = new IOSPayload(payloadVersion, "com.google.Chrome", payloadOrganization, payloadIdentifier, payloadDisplayName, "BSP-Default-Extension");
		firefoxPayload = new IOSPayload(payloadVersion, "org.mozilla.firefox", payloadOrganization, payloadIdentifier, payloadDisplayName, "BSP-Default-Extension");
		edgePayload = new IOSPayload(payloadVersion, "com.microsoft.Edge", payloadOrganization, payloadIdentifier, payloadDisplayName, "BSP-Default-Extension");
                ulaaPayload = new IOSPayload(payloadVersion, "com.primeum.Browser", payloadOrganization, payloadIdentifier, payloadDisplayName, "BSP-Default-Extension");

		// Only the org.mozilla.firefox payload gets EnterprisePoliciesEnabled=true; the other
		// domains get no such key.
		firefoxPayload.getPayloadDict().put("EnterprisePoliciesEnabled", true);

		chromiumPayload = new ChromiumIOSPayload(payloadVersion, payloadOrganization,payloadIdentifier, payloadDisplayName);
	}

	public void setChromeExtension( String value) throws JSONException {

		NSDictionary temp1 = new NSDictionary();
		temp1.put("installation_mode", "force_installed");
		temp1.put("update_url","https://clients2.google.com/service/update2/crx");

		NSDictionary temp = new NSDictionary();
		// ExtensionSettings maps an extension ID to its settings; force_installed together with
		// this update_url tells the Chromium-based browsers to install the extension and keep it
		// installed.
		temp.put("mhkgegcmcapcgmnnloigolapjkajgfmd", temp1);

		// The one dictionary goes to the com.google.Chrome payload, the Chromium payload and the
		// com.primeum.Browser payload; Edge gets its own dictionary in setEdgeExtension.
		chromePayload.getPayloadDict().put("ExtensionSettings", temp);
                chromiumPayload.setProperty("ExtensionSettings", temp);
                ulaaPayload.getPayloadDict().put("ExtensionSettings", temp);

	}

	public void setEdgeExtension( String value) throws JSONException {

		NSDictionary temp1 = new NSDictionary();
		temp1.put("installation_mode", "force_installed");
		temp1.put("update_url","https://edge.microsoft.com/extensionwebstorebase/v1/crx");

		NSDictionary temp = new NSDictionary();
		temp.put("bdgkacbeblomgnaoildjnppjkamgoogc", temp1);

		edgePayload.getPayloadDict().put("ExtensionSettings",temp);
	}

	public void setFirefoxExtension( String value) throws JSONException {

		NSDictionary temp1 = new NSDictionary();
		temp1.put("installation_mode", "blocked");
		temp1.put("install_url","https://addons.mozilla.org/firefox/downloads/latest/browsersecurity-plus/latest.xpi");

		NSDictionary temp = new NSDictionary();
		// Two entries share one ExtensionSettings map: the first ID is blocked and the second is
		// force-installed from its install_url, so only the second may be installed.
		temp.put("{76652b6e-8dfd-45dd-8107-a935b73785de}", temp1);

		NSDictionary temp2 = new NSDictionary();
		temp2.put("installation_mode", "force_installed");
		temp2.put("install_url","https://downloads.cdn.example/bsp-desktop/browser-security-plus.xpi");

		temp.put("{2e78202f-99b9-4c02-99e3-67e14823b86e}",temp2);
		firefoxPayload.getPayloadDict().put("ExtensionSettings",temp);

	}

	@Override
	public IOSPayload[] getPayloadArray(){
		// The four per-domain payloads go to the Chromium payload, and its getChromiumPayloadArray
		// decides what the returned array holds.
		return chromiumPayload.getChromiumPayloadArray(new IOSPayload[] {chromePayload, firefoxPayload, edgePayload,ulaaPayload});
	}

}
