/*
 * Collects Windows Edge homepage and startup policy values in a local JSONObject.
 * setPayloadContent then hands that object to CommonPayload's setPayloadContent(JSONObject).
 * Setters may run in any order, and because JSONObject.put replaces values, a repeat call for the
 * same key keeps only the last value. Call setPayloadContent after the setters so the object it
 * receives is complete.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumEdgeHomepagePayload extends CommonPayload {

    /**
     * Accumulates every key set on this instance until setPayloadContent passes it on.
     */
    JSONObject payload = new JSONObject();

    public ChromiumEdgeHomepagePayload(final String payloadVersion, final String payloadIdentifier, final String payloadDisplayName) throws JSONException {
        super(payloadVersion, "CHROMIUM_EDGE_HOMEPAGE_POLICY", payloadIdentifier, payloadDisplayName);

    }

    /**
     * Integers are stored as decimal strings, e.g. 1 becomes "1"; a null Integer becomes the text
     * "null" through String.valueOf.
     */
    public void setHomepageIsNewTabPage(final Integer value) throws JSONException {
        payload.put("EdgeHomepageIsNewTabPage", String.valueOf(value));
    }

    public void setHomepageLocation(final String value) throws JSONException {
        payload.put("EdgeHomepageLocation", value);
    }

    public void setRestoreOnStartup(final Integer value) throws JSONException {
        payload.put("EdgeRestoreOnStartup", String.valueOf(value));
    }

    /**
     * Unlike the Integer setters, the URL collection is stored as given, without string
     * conversion.
     */
    public void setRestoreOnStartupURLs(final Object startUpUrlArray) throws JSONException {
        payload.put("EdgeRestoreOnStartupURLs", startUpUrlArray);
    }

    public void setNewTabPageLocation(final String value) {
        payload.put("EdgeNewTabPageLocation", value);
    }

    public void setHomeButton(final Integer value) {
        payload.put("EdgeShowHomeButton", String.valueOf(value));
    }

    public void setImportSavedPasswords(final Integer value) {
        payload.put("EdgeImportSavedPasswords", String.valueOf(value));
    }

    public void setImportAutofillFormData(final Integer value) {
        payload.put("EdgeImportAutofillFormData", String.valueOf(value));
    }

    public void setImportHomepage(final Integer value) {
        payload.put("EdgeImportHomepage", String.valueOf(value));
    }

    /**
     * Passes the object built so far to the superclass overload.
     */
    @Override
    public void setPayloadContent() throws JSONException {
        setPayloadContent(payload);
    }

}
