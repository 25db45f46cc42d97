package com.me.bmp.server.payload;

import com.dd.plist.NSArray;

/**
 * The top-level dictionary of a Mac configuration profile. Its identifier is the profile
 * identifier as given, and the browser payloads go into its PayloadContent array.
 */
public class IOSConfigurationPayload extends IOSPayload {

	public IOSConfigurationPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
		super(payloadVersion, "Configuration", payloadOrganization, payloadIdentifier, payloadDisplayName);
		// The profile itself keeps the identifier unchanged, unlike the payloads inside it.
		getPayloadDict().put("PayloadIdentifier", payloadIdentifier);
	}

	/**
	 * Stored under "PayloadContent", replacing any earlier array.
	 */
	public void setPayloadContent(NSArray payloadContent) {
		getPayloadDict().put("PayloadContent", payloadContent);
	}
}
