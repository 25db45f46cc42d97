/*
 * Collects Windows Edge URL-specific content policies (capture, cookies, images, JavaScript,
 * keygen, notifications, popups, autoplay) in a local JSONObject, which setPayloadContent hands to
 * CommonPayload. Every setter takes a Long and stores its decimal string under an Edge-prefixed
 * key, so the payload carries that number as text rather than the value itself. Setters may be
 * called in any order or skipped, and skipped keys are simply absent. A repeat call replaces the
 * earlier value, because JSONObject.put overwrites.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumEdgeURLSpecificContentPayload extends CommonPayload {

    /**
     * Holds every key set on this instance until setPayloadContent passes it on.
     */
    JSONObject payload = new JSONObject();

    public ChromiumEdgeURLSpecificContentPayload(final String payloadVersion, final String payloadIdentifier, final String payloadDisplayName) throws JSONException {
        super(payloadVersion, "CHROMIUM_EDGE_CONTENT_URL_POLICY", payloadIdentifier, payloadDisplayName);

    }

    /**
     * String.valueOf turns the Long into text, e.g. 7L becomes "7"; a null Long becomes the string
     * "null" rather than leaving the key out.
     */
    public void setAudioCaptureAllowedUrls(final Long value) throws JSONException {
        payload.put("EdgeAudioCaptureAllowedUrls", String.valueOf(value));
    }

    public void setCookiesAllowedForUrls(final Long value) throws JSONException {
        payload.put("EdgeCookiesAllowedForUrls", String.valueOf(value));
    }

    public void setCookiesBlockedForUrls(final Long value) throws JSONException {
        payload.put("EdgeCookiesBlockedForUrls", String.valueOf(value));
    }

    public void setCookiesSessionOnlyForUrls(final Long value) throws JSONException {
        payload.put("EdgeCookiesSessionOnlyForUrls", String.valueOf(value));
    }

    public void setImagesAllowedForUrls(final Long value) throws JSONException {
        payload.put("EdgeImagesAllowedForUrls", String.valueOf(value));
    }

    public void setImagesBlockedForUrls(final Long value) throws JSONException {
        payload.put("EdgeImagesBlockedForUrls", String.valueOf(value));
    }

    public void setJavaScriptAllowedForUrls(final Long value) throws JSONException {
        payload.put("EdgeJavaScriptAllowedForUrls", String.valueOf(value));
    }

    public void setJavaScriptBlockedForUrls(final Long value) throws JSONException {
        payload.put("EdgeJavaScriptBlockedForUrls", String.valueOf(value));
    }

    /**
     * The method name reads Allwed, but the key written is EdgeKeygenAllowedForUrls.
     */
    public void setKeygenAllwedForUrls(final Long value) throws JSONException {
        payload.put("EdgeKeygenAllowedForUrls", String.valueOf(value));
    }

    public void setKeygenBlockedForUrls(final Long value) throws JSONException {
        payload.put("EdgeKeygenBlockedForUrls", String.valueOf(value));
    }

    public void setNotificationsAllowedForUrls(final Long value) throws JSONException {
        payload.put("EdgeNotificationsAllowedForUrls", String.valueOf(value));
    }

    public void setNotificationsBlockedForUrls(final Long value) throws JSONException {
        payload.put("EdgeNotificationsBlockedForUrls", String.valueOf(value));
    }

    public void setPopupsAllowedForUrls(final Long value) throws JSONException {
        payload.put("EdgePopupsAllowedForUrls", String.valueOf(value));
    }

    public void setPopupsBlockedForUrls(final Long value) throws JSONException {
        payload.put("EdgePopupsBlockedForUrls", String.valueOf(value));
    }

    public void setVideoCaptureAllowedUrls(final Long value) throws JSONException {
        payload.put("EdgeVideoCaptureAllowedUrls", String.valueOf(value));
    }

    /**
     * Same conversion as the others; it is the only setter here without a declared JSONException.
     */
    public void setAutoplayAllowlist(final Long value) {
        payload.put("EdgeAutoplayAllowlist", String.valueOf(value));
    }

    /**
     * Hands the object built so far to CommonPayload's setPayloadContent(JSONObject).
     */
    @Override
    public void setPayloadContent() throws JSONException {
        setPayloadContent(payload);
    }
}
