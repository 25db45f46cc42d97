package com.me.bmp.server.payload;

import com.dd.plist.NSDictionary;

import java.util.UUID;

/**
 * One payload of a Mac configuration profile: a property-list dictionary holding the payload
 * header and, for a browser payload, the browser's policy keys. PayloadType is the browser's
 * preference domain, for example "com.google.Chrome". Builders that keep their settings in inner
 * payloads override getPayloadArray to hand those out instead of themselves.
 */
public class IOSPayload {

	/**
	 * Created once per instance and returned directly by getPayloadDict, so every put through it
	 * shows in the profile.
	 */
	private NSDictionary payloadDict = null;

	public IOSPayload() {
		payloadDict = new NSDictionary();
	}

	/**
	 * The payload belongs to one profile: its identifier carries "%profileId%", which
	 * PayloadHandler replaces with the collection id when the profile is written.
	 */
	public IOSPayload(int payloadVersion, String payloadType, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
		this(payloadVersion, payloadType, payloadOrganization, payloadIdentifier, payloadDisplayName, "%profileId%");
	}

	/**
	 * scope replaces the profile marker in the identifier. A fixed scope such as
	 * "BSP-Default-Extension" gives the same identifier in every profile, so a later profile
	 * replaces the payload instead of adding a second one. For example, type "com.google.Chrome",
	 * scope "%profileId%" and identifier "Chrome Homepage" give
	 * "com.google.Chrome.%profileId%.Chrome Homepage".
	 */
	public IOSPayload(int payloadVersion, String payloadType, String payloadOrganization, String payloadIdentifier, String payloadDisplayName, String scope) {
		this();
		payloadDict.put("PayloadVersion", payloadVersion);
		payloadDict.put("PayloadType", payloadType);
		payloadDict.put("PayloadOrganization", payloadOrganization);
		payloadDict.put("PayloadIdentifier", payloadType + "." + scope + "." + payloadIdentifier);
		// A fresh random UUID per instance, so two payloads built from equal values still differ.
		payloadDict.put("PayloadUUID", UUID.randomUUID().toString());
		payloadDict.put("PayloadDisplayName", payloadDisplayName);
	}

	public NSDictionary getPayloadDict() {
		return payloadDict;
	}

	/**
	 * A plain payload writes its keys straight into its dictionary, so it has nothing left to
	 * attach. Builders that collect a nested dictionary first (the Firefox permission and proxy
	 * payloads) override this to put it into their payload once the setters have run.
	 */
	public void setPayloadContent() {
	}

	/**
	 * The payloads this object contributes to the profile, in order. A plain payload is its own
	 * single entry.
	 */
	public IOSPayload[] getPayloadArray() {
		return new IOSPayload[] { this };
	}
}
