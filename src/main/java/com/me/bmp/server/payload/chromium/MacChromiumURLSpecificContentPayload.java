/*
 * Builds a Mac Chromium policy payload for URL-specific content settings. It wraps a
 * ChromiumIOSPayload that the constructor creates, and each setter forwards its value, unchanged,
 * to that wrapped object under a fixed policy key. Callers set any subset of keys after
 * construction and then call getPayloadArray, which returns whatever the wrapped payload produces.
 * The class extends IOSPayload so it can be passed wherever an IOSPayload is expected, but none of
 * these methods write to its own inherited state.
 */
package com.me.bmp.server.payload.chromium;

import com.me.bmp.server.payload.ChromiumIOSPayload;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumURLSpecificContentPayload extends IOSPayload {

    /**
     * The one object that holds every key set here; all setters and getPayloadArray read it, and
     * the constructor assigns it before any of them can run.
     */
    ChromiumIOSPayload payload = null;

    /**
     * The four arguments go straight to the wrapped ChromiumIOSPayload; nothing is kept on this
     * outer object.
     */
    public MacChromiumURLSpecificContentPayload(final int payloadVersion, final String payloadOrganization, final String payloadIdentifier, final String payloadDisplayName) {
        payload = new ChromiumIOSPayload(payloadVersion, payloadOrganization, payloadIdentifier, payloadDisplayName);
    }

    /**
     * Values are passed as given, with no string conversion, so whatever type the caller supplies,
     * such as a list of URL patterns, reaches the wrapped payload as is.
     */
    public void setAudioCaptureAllowedUrls(final Object value) throws JSONException {
        payload.setProperty("AudioCaptureAllowedUrls", value);
    }

    public void setCookiesAllowedForUrls(final Object value) throws JSONException {
        payload.setProperty("CookiesAllowedForUrls", value);
    }

    public void setCookiesBlockedForUrls(final Object value) throws JSONException {
        payload.setProperty("CookiesBlockedForUrls", value);
    }

    public void setCookiesSessionOnlyForUrls(final Object value) throws JSONException {
        payload.setProperty("CookiesSessionOnlyForUrls", value);
    }

    public void setImagesAllowedForUrls(final Object value) throws JSONException {
        payload.setProperty("ImagesAllowedForUrls", value);
    }

    public void setImagesBlockedForUrls(final Object value) throws JSONException {
        payload.setProperty("ImagesBlockedForUrls", value);
    }

    public void setJavaScriptAllowedForUrls(final Object value) throws JSONException {
        payload.setProperty("JavaScriptAllowedForUrls", value);
    }

    public void setJavaScriptBlockedForUrls(final Object value) throws JSONException {
        payload.setProperty("JavaScriptBlockedForUrls", value);
    }

    public void setNotificationsAllowedForUrls(final Object value) throws JSONException {
        payload.setProperty("NotificationsAllowedForUrls", value);
    }

    public void setNotificationsBlockedForUrls(final Object value) throws JSONException {
        payload.setProperty("NotificationsBlockedForUrls", value);
    }

    public void setPopupsAllowedForUrls(final Object value) throws JSONException {
        payload.setProperty("PopupsAllowedForUrls", value);
    }

    public void setPopupsBlockedForUrls(final Object value) throws JSONException {
        payload.setProperty("PopupsBlockedForUrls", value);
    }

    public void setVideoCaptureAllowedUrls(final Object value) throws JSONException {
        payload.setProperty("VideoCaptureAllowedUrls", value);
    }

    /**
     * Like the other setters it stores under a fixed key; the only difference is that no
     * JSONException is declared here.
     */
    public void setAutoplayAllowlist(final Object value) {
        payload.setProperty("AutoplayAllowlist", value);
    }

    /**
     * Output comes only from the wrapped payload, so keys must have been set through these setters
     * to appear.
     */
    @Override
    public IOSPayload[] getPayloadArray() {
        return payload.getPayloadArray();
    }

}
