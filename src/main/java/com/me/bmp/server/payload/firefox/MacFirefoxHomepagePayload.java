/*
 * Sets Firefox homepage settings for macOS by writing straight into one inner IOSPayload for
 * org.mozilla.firefox with EnterprisePoliciesEnabled set; getPayloadArray returns only that
 * payload, and no setPayloadContent step is needed.
 */
package com.me.bmp.server.payload.firefox;

import com.dd.plist.NSDictionary;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacFirefoxHomepagePayload extends IOSPayload{
	IOSPayload payload = null;

        public MacFirefoxHomepagePayload(int payloadVersion,String payloadOrganization,String payloadIdentifier, String payloadDisplayName){
                payload = new IOSPayload(payloadVersion, "org.mozilla.firefox", payloadOrganization, payloadIdentifier, payloadDisplayName);
                payload.getPayloadDict().put("EnterprisePoliciesEnabled", true);

	}

	public void setHomepageLocation(String value) throws JSONException {
		NSDictionary temp = new NSDictionary();
		temp.put("URL", value);
		// The homepage is locked whatever the URL, even an empty one.
		temp.put("Locked", true);

               payload.getPayloadDict().put("Homepage", temp);
	}

	public void setHomeButton(Integer value) {
		boolean val = false;
		// Only 1 shows the home button; 0, -1 or any other value stores false.
		if (value == 1) {
			val = true;
		}
                payload.getPayloadDict().put("ShowHomeButton", val);
	}

        @Override
        public IOSPayload[] getPayloadArray(){
            return new IOSPayload[]{payload};
        }
}
