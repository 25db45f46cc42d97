package com.me.bmp.server.payload;

/**
 * Policies for the Chromium-based browsers that have no payload family of their own. Each browser
 * reads its policies from its own preference domain, so one inner payload is kept per domain and
 * every property is written to all of them.
 */
public class ChromiumIOSPayload extends IOSPayload {

	private static final String[] CHROMIUM_BROWSER_DOMAINS = { "org.chromium.Chromium", "com.brave.Browser", "com.vivaldi.Vivaldi" };

	private IOSPayload[] payloads = null;

	public ChromiumIOSPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
		payloads = new IOSPayload[CHROMIUM_BROWSER_DOMAINS.length];
		for (int i = 0; i < CHROMIUM_BROWSER_DOMAINS.length; i++) {
			payloads[i] = new IOSPayload(payloadVersion, CHROMIUM_BROWSER_DOMAINS[i], payloadOrganization, payloadIdentifier, payloadDisplayName);
		}
	}

	/**
	 * The value is converted to its property-list form once per domain; a dictionary or other
	 * property-list object is shared by all of them as it is.
	 */
	public void setProperty(String key, Object value) {
		for (IOSPayload payload : payloads) {
			payload.getPayloadDict().put(key, value);
		}
	}

	@Override
	public IOSPayload[] getPayloadArray() {
		return payloads.clone();
	}

	/**
	 * The given payloads first, in their order, followed by the Chromium ones. For example, [chrome,
	 * firefox] gives [chrome, firefox, chromium, brave, vivaldi].
	 */
	public IOSPayload[] getChromiumPayloadArray(IOSPayload[] otherPayloads) {
		IOSPayload[] payloadArray = new IOSPayload[otherPayloads.length + payloads.length];
		System.arraycopy(otherPayloads, 0, payloadArray, 0, otherPayloads.length);
		System.arraycopy(payloads, 0, payloadArray, otherPayloads.length, payloads.length);
		return payloadArray;
	}
}
