/*
 * Collects Windows Edge sign-in and profile policy values in a local JSONObject, which
 * setPayloadContent hands to CommonPayload. Integer flags are stored as decimal strings and String
 * values unchanged.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumEdgeUserSignInPayload extends CommonPayload {

    JSONObject payload = new JSONObject();

    public ChromiumEdgeUserSignInPayload(final String payloadVersion, final String payloadIdentifier, final String payloadDisplayName) throws JSONException {
        super(payloadVersion, "CHROMIUM_EDGE_USER_SIGN_IN_POLICY", payloadIdentifier, payloadDisplayName);
    }

    /**
     * Integer flags become text, e.g. 0 becomes "0"; a null Integer becomes "null".
     */
    public void setAddPerson(final Integer value) throws JSONException {
        payload.put("EdgeBrowserAddPersonEnabled", String.valueOf(value));
    }

    public void setBrowserSignin(final Integer value) throws JSONException {
        payload.put("EdgeBrowserSignIn", String.valueOf(value));
    }

    public void setGuestMode(final Integer value) throws JSONException {
        payload.put("EdgeBrowserGuestModeEnabled", String.valueOf(value));
    }

    public void setForceEphemeral(final Integer value) throws JSONException {
        payload.put("EdgeForceEphemeralProfiles", String.valueOf(value));
    }

    /**
     * Pattern and directory strings are stored exactly as passed.
     */
    public void setSignInPattern(final String value) throws JSONException {
        payload.put("EdgeSignInPattern", value);
    }

    public void setDownloadDirectory(final String value) throws JSONException {
        payload.put("EdgeDownloadDirectory", value);
    }

    public void setImportSearchEngine(final Integer value) {
        payload.put("EdgeImportSearchEngine", String.valueOf(value));
    }

    /**
     * Writes AADWebSiteSSOUsingThisProfileEnabled, the only key in this class without the Edge
     * prefix.
     */
    public void setSingleSignOn(final Integer value) {
        payload.put("AADWebSiteSSOUsingThisProfileEnabled", String.valueOf(value));
    }

    @Override
    public void setPayloadContent() throws JSONException {
        setPayloadContent(payload);
    }

    /**
     * Declared after setPayloadContent, but it fills the same object, so like the other setters it
     * should run before setPayloadContent.
     */
    public void setConsumerAccount(final String value) {
        payload.put("EdgeAllowedDomainsForApps", value);
    }
}
