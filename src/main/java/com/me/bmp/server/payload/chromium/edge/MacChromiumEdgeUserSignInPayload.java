/*
 * Sets Edge profile and sign-in policies on a wrapped IOSPayload for the com.microsoft.Edge
 * domain, which getPayloadArray returns alone. Most Integer flags from the caller are turned into
 * booleans. BrowserSignin keeps its integer, and the pattern, directory and domain values are
 * stored as the strings given.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumEdgeUserSignInPayload extends IOSPayload {
    IOSPayload payload = null;

    public MacChromiumEdgeUserSignInPayload(int payloadVersion, String payloadOrganisation, String payloadIdentifier, String payloadDispayName) {
        payload = new IOSPayload(payloadVersion, "com.microsoft.Edge", payloadOrganisation, payloadIdentifier, payloadDispayName);
    }
    public void setAddPerson(Integer addPerson) throws JSONException {
        // Only the value 1 yields true; 0, 2 or any other number gives false. A null Integer
        // throws NullPointerException when it is unboxed for the comparison. setGuestMode,
        // setForceEphemeral, setImportSearchEngine and setSingleSignOn map their flags the same
        // way.
        boolean val=false;
        if (addPerson == 1)
            val=true;
        this.payload.getPayloadDict().put("BrowserAddProfileEnabled",val);
    }


    public void setBrowserSignin(Integer browserSignin) throws JSONException {
        // Stored as the Integer itself, unlike the boolean flags around it, so any integer value
        // passes through.
        this.payload.getPayloadDict().put("BrowserSignin", browserSignin);
    }

    public void setGuestMode(Integer guestMode) throws JSONException {
        boolean val=false;
        if (guestMode == 1){
            val=true;
        }
        this.payload.getPayloadDict().put("BrowserGuestModeEnabled",val);
    }

    public void setForceEphemeral(Integer forceEphemeral) throws JSONException {
        boolean val=false;
        if (forceEphemeral == 1){
            val=true;
        }
        this.payload.getPayloadDict().put("ForceEphemeralProfiles",val);
    }

    public void setSignInPattern(String signInPattern) throws JSONException {

        this.payload.getPayloadDict().put("RestrictSigninToPattern",signInPattern);
    }

    public void setDownloadDirectory(String downloadDirectory) throws JSONException {
        this.payload.getPayloadDict().put("DownloadDirectory",downloadDirectory);
    }

    public void setConsumerAccount(String consumerAccount) {
        // The argument is written under AllowedDomainsForApps, a key that does not match the
        // method name.
        this.payload.getPayloadDict().put("AllowedDomainsForApps", consumerAccount);
    }

    public void setImportSearchEngine(Integer importSearchEngine) {
        this.payload.getPayloadDict().put("ImportSearchEngine", importSearchEngine == 1 ? true : false);
    }

    public void setSingleSignOn(Integer singleSignOn) {
        this.payload.getPayloadDict().put("AADWebSiteSSOUsingThisProfileEnabled", singleSignOn == 1 ? true : false);
    }
    @Override
    public IOSPayload[] getPayloadArray() {
        return new IOSPayload[] { this.payload};
    }
}
