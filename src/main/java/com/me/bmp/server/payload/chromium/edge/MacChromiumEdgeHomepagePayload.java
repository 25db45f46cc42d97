/*
 * Builds the Mac Edge homepage payload as a plain IOSPayload tagged com.microsoft.Edge, writing
 * each setting straight into its dictionary. On/off Integers are turned into booleans, where only
 * 1 is true. RestoreOnStartup stays numeric, and strings and the URL collection are stored as
 * given. getPayloadArray returns the wrapped payload alone.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumEdgeHomepagePayload extends IOSPayload {


    IOSPayload payload = null;

    public MacChromiumEdgeHomepagePayload(final int payloadVersion, final String payloadOrganization, final String payloadIdentifier, final String payloadDisplayName) {
        payload = new IOSPayload(payloadVersion, "com.microsoft.Edge", payloadOrganization, payloadIdentifier, payloadDisplayName);
    }

    public void setHomepageIsNewTabPage(final Integer value) throws JSONException {
        boolean val = false;
        // Only 1 gives true; 0 or any other number gives false. The comparison unboxes value, so
        // null throws NullPointerException.
        if(value == 1){
            val = true;
        }
        payload.getPayloadDict().put("HomepageIsNewTabPage", val);
    }

    public void setHomepageLocation(final String value) throws JSONException {
        payload.getPayloadDict().put("HomepageLocation", value);
    }

    /**
     * This Integer is kept as a number, not turned into a boolean like the flag setters.
     */
    public void setRestoreOnStartup(final Integer value) throws JSONException {
        payload.getPayloadDict().put("RestoreOnStartup", value);
    }

    public void setNewTabPageLocation(final String value) {
        payload.getPayloadDict().put("NewTabPageLocation", value);
    }

    public void setHomeButton(final Integer value) {
        boolean val = false;
        if(value == 1){
            val = true;
        }
        payload.getPayloadDict().put("ShowHomeButton", val);
    }

    /**
     * The URL collection is put in unchanged.
     */
    public void setRestoreOnStartupURLs(final Object startUpUrlArray) throws JSONException {
        payload.getPayloadDict().put("RestoreOnStartupURLs", startUpUrlArray);
    }

    /**
     * The same 1-means-true rule written inline: (value == 1) is the stored boolean, and null
     * throws on unboxing.
     */
    public void setImportSavedPasswords(final Integer value) {
        payload.getPayloadDict().put("ImportSavedPasswords", (value == 1));
    }

    public void setImportAutofillFormData(final Integer value) {
        payload.getPayloadDict().put("ImportAutofillFormData", (value == 1));
    }

    public void setImportHomepage(final Integer value) {
        payload.getPayloadDict().put("ImportHomepage", (value == 1));
    }


    /**
     * Returns the wrapped payload in a one-element array, so keys set on the outer instance never
     * appear.
     */
    public IOSPayload[] getPayloadArray(){
        return new IOSPayload[]{payload};
    }

}
