/*
 * Collects per-permission allow and block URL lists for an org.mozilla.firefox payload, which the
 * constructor creates with EnterprisePoliciesEnabled set to true. Setters stage each list in the
 * temp dictionary under a permission key. Microphone, Notifications and Camera merge their allowed
 * and blocked lists through entryFor, while Location and Autoplay get a new entry on every call.
 * setPayloadContent must then place temp under Permissions, because getPayloadArray returns only
 * the inner payload.
 */
package com.me.bmp.server.payload.firefox;

import com.dd.plist.NSDictionary;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacFirefoxURLSpecificContentPayload extends IOSPayload {

    IOSPayload payload = null;

    public MacFirefoxURLSpecificContentPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
        payload = new IOSPayload(payloadVersion, "org.mozilla.firefox", payloadOrganization, payloadIdentifier, payloadDisplayName);
        payload.getPayloadDict().put("EnterprisePoliciesEnabled", true);
    }

    /**
     * Keyed by permission name. Each setter adds its list to the entry for its key.
     */
    NSDictionary temp = new NSDictionary();

    /**
     * Returns the staged entry for key, or a new empty one when none exists yet. The caller must
     * put the result back into temp, because a new dictionary is not stored here.
     */
    private NSDictionary entryFor(String key) {
        NSDictionary existing = (NSDictionary) temp.objectForKey(key);
        return existing != null ? existing : new NSDictionary();
    }

    public void setAudioCaptureAllowedUrls(Object value) throws JSONException {

        // A null list is ignored and leaves any earlier Allow value for Microphone in place. Every
        // setter below has the same null check.
        if(value != null){

        NSDictionary temp1 = entryFor("Microphone");
        temp1.put("Allow",value);

        // The allowed and blocked setters for one permission share a key, so each adds its
        // list to the same entry. For example, setAudioCaptureAllowedUrls followed by
        // setAudioCaptureBlockedUrls leaves Microphone holding both Allow and Block.
        temp.put("Microphone",temp1);
        }
    }

    public void setAudioCaptureBlockedUrls(Object value) throws JSONException {

        if(value != null){

        NSDictionary temp1 = entryFor("Microphone");
        temp1.put("Block",value);

        temp.put("Microphone",temp1);
        }
    }

    public void setNotificationsAllowedForUrls(Object value) throws JSONException {

        if(value != null){

        NSDictionary temp1 = entryFor("Notifications");
        temp1.put("Allow",value);

        temp.put("Notifications",temp1);
        }
    }

    public void setNotificationsBlockedForUrls(Object value) throws JSONException {

        if(value != null){

        NSDictionary temp1 = entryFor("Notifications");
        temp1.put("Block",value);

        temp.put("Notifications",temp1);
        }
    }

    public void setVideoCaptureAllowedUrls(Object value) throws JSONException {

        if(value != null){

        NSDictionary temp1 = entryFor("Camera");
        temp1.put("Allow",value);

        temp.put("Camera",temp1);
        }
    }

    public void setVideoCaptureBlockedUrls(Object value) throws JSONException {

        if(value != null){

        NSDictionary temp1 = entryFor("Camera");
        temp1.put("Block",value);

        temp.put("Camera",temp1);
        }
    }

    /**
     * Unlike the merged permissions, this always starts a new entry. A second call therefore
     * replaces the whole Location entry.
     */
    public void setGeolocationBlockedUrls(Object value) throws JSONException {

        if(value != null){

        NSDictionary temp1 = new NSDictionary();
        temp1.put("Block",value);

        temp.put("Location",temp1);
        }
    }

    /**
     * This also starts a new entry, so a second call drops the earlier Autoplay list.
     */
    public void setAutoplayAllowlist(Object value) {

        if(value != null){

        NSDictionary temp1 = new NSDictionary();
        temp1.put("Allow",value);

        temp.put("Autoplay",temp1);
        }
    }

    /**
     * Call this after the setters. With nothing staged, it still writes Permissions as an empty
     * dictionary.
     */
    public void setPayloadContent() {

        payload.getPayloadDict().put("Permissions", temp);

    }

    public IOSPayload[] getPayloadArray() {
        return new IOSPayload[]{payload};
    }

}
