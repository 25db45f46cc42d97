/*
 * Sets Edge per-URL content policies on a wrapped IOSPayload created for the com.microsoft.Edge
 * domain. Each setter writes its argument unconverted under the policy key that matches its name,
 * so the caller decides the shape of each value. getPayloadArray returns that inner payload as the
 * only element. This object extends IOSPayload but carries none of these values itself.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumEdgeURLSpecificContentPayload extends IOSPayload {
    /**
     * Holds every policy entry. It is assigned in the constructor, and all the setters and
     * getPayloadArray work through it.
     */
    IOSPayload payload = null;

    public MacChromiumEdgeURLSpecificContentPayload(int payloadVersion, String payloadOrganisation, String payloadIdentifier, String payloadDisplayName) {
        // No superclass constructor is called explicitly, so Java runs IOSPayload's no-argument
        // one. Only this inner instance gets the version, domain and identifiers.
        payload = new IOSPayload(payloadVersion, "com.microsoft.Edge", payloadOrganisation, payloadIdentifier, payloadDisplayName);
    }

    public void setAudioCaptureAllowedUrls(Object audioCaptureAllowedUrls) throws JSONException {
        this.payload.getPayloadDict().put("AudioCaptureAllowedUrls", audioCaptureAllowedUrls);
    }

    public void setCookiesAllowedForUrls(Object cookiesAllowedForUrls) throws JSONException {
        this.payload.getPayloadDict().put("CookiesAllowedForUrls", cookiesAllowedForUrls);
    }


    public void setCookiesBlockedForUrls(Object cookiesBlockedForUrls) throws JSONException {
        this.payload.getPayloadDict().put("CookiesBlockedForUrls", cookiesBlockedForUrls);
    }

    public void setCookiesSessionOnlyForUrls(Object cookiesSessionOnlyForUrls) throws JSONException {
        this.payload.getPayloadDict().put("CookiesSessionOnlyForUrls", cookiesSessionOnlyForUrls);
    }

    public void setImagesAllowedForUrls(Object imagesAllowedForUrls) throws JSONException {
        this.payload.getPayloadDict().put("ImagesAllowedForUrls", imagesAllowedForUrls);
    }

    public void setImagesBlockedForUrls(Object imagesBlockedForUrls) throws JSONException {
        this.payload.getPayloadDict().put("ImagesBlockedForUrls", imagesBlockedForUrls);
    }

    public void setJavaScriptAllowedForUrls(Object javaScriptAllowedForUrls) throws JSONException {
        this.payload.getPayloadDict().put("JavaScriptAllowedForUrls", javaScriptAllowedForUrls);
    }

    public void setJavaScriptBlockedForUrls(Object javaScriptBlockedForUrls) throws JSONException {
        this.payload.getPayloadDict().put("JavaScriptBlockedForUrls", javaScriptBlockedForUrls);
    }

    public void setNotificationsAllowedForUrls(Object notificationsAllowedForUrls) throws JSONException {
        this.payload.getPayloadDict().put("NotificationsAllowedForUrls", notificationsAllowedForUrls);
    }

    public void setNotificationsBlockedForUrls(Object notificationsBlockedForUrls) throws JSONException {
        this.payload.getPayloadDict().put("NotificationsBlockedForUrls", notificationsBlockedForUrls);
    }

    public void setPopupsAllowedForUrls(Object popupsAllowedForUrls) throws JSONException {
        this.payload.getPayloadDict().put("PopupsAllowedForUrls", popupsAllowedForUrls);
    }

    public void setPopupsBlockedForUrls(Object popupsBlockedForUrls) throws JSONException {
        this.payload.getPayloadDict().put("PopupsBlockedForUrls", popupsBlockedForUrls);
    }

    public void setVideoCaptureAllowedUrls(Object videoCaptureAllowedUrls) throws JSONException {
        this.payload.getPayloadDict().put("VideoCaptureAllowedUrls", videoCaptureAllowedUrls);
    }

    /**
     * Unlike the setters above, this one declares no JSONException, yet it writes to the same
     * dictionary in the same way.
     */
    public void setAutoplayAllowlist(Object autoplayAllowlist) {
        this.payload.getPayloadDict().put("AutoplayAllowlist", autoplayAllowlist);
    }

    @Override
    public IOSPayload[] getPayloadArray() {
        // A new one-element array is built on each call. It holds the inner payload object itself,
        // so entries set after this call still show through it.
        return new IOSPayload[]{this.payload};
    }
}
