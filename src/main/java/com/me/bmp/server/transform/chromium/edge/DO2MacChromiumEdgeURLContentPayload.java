/*
 * Turns the rows of the ChromeURLSpecificContentRestriction table into one Edge URL content
 * payload for Mac and returns its payload array. createPayload reads fourteen Long columns per
 * row. For each column that is neither null nor -1, it calls getSiteList with that id and hands
 * the resulting domain names to the matching setter on a single shared payload. getSiteList
 * fetches the domains through WebDomainsUtil and copies their names into a String array. The
 * payload is built once before the loop, so every row writes into the same object and an empty
 * table still yields its payload array.
 */
package com.me.bmp.server.transform.chromium.edge;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chromium.edge.MacChromiumEdgeURLSpecificContentPayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DO2MacChromiumEdgeURLContentPayload {

	/**
	 * Each column holds a Long id of a domain group. A row with COOKIES_BLOCKED_FOR_URLS = 5 and
	 * every other column null or -1 triggers one lookup, getSiteList(5), and calls only
	 * setCookiesBlockedForUrls. When several rows set the same column, that setter is called once
	 * per row in iteration order.
	 */
	public IOSPayload[] createPayload(DataObject DO) throws DataAccessException, JSONException {
		// A DataAccessException from reading the rows, or a JSON failure during any lookup, aborts
		// the method without returning a partial array.
		Iterator iterator = DO.getRows("ChromeURLSpecificContentRestriction");
        Row row;
        Long audio_capture_allowed_urls = null;
        Long cookies_allowed_for_urls = null;
        Long cookies_blocked_for_urls = null;
        Long cookies_session_only_for_urls = null;
        Long images_allowed_for_urls = null;
        Long images_blocked_for_urls = null;
        Long javascript_allowed_for_urls = null;
        Long javascript_blocked_for_urls = null;
        Long notifications_allowed_for_urls = null;
        Long notifications_blocked_for_urls = null;
        Long popups_allowed_for_urls = null;
        Long popups_blocked_for_urls = null;
        Long video_capture_allowed_for_urls = null; 
        Long autoplay_allowlist = null; 

        // Created once, outside the loop, so settings from all rows accumulate on this one
        // payload; the constructor arguments are passed through unchanged.
        MacChromiumEdgeURLSpecificContentPayload payload = new MacChromiumEdgeURLSpecificContentPayload(1, "MDM", "Edge URL Content Policy", "Edge URL Content");    
        while(iterator.hasNext()){
        	row = (Row) iterator.next();
            audio_capture_allowed_urls = (Long) row.get("AUDIO_CAPTURE_ALLOWED_URLS");
            cookies_allowed_for_urls = (Long) row.get("COOKIES_ALLOWED_FOR_URLS");
            cookies_blocked_for_urls = (Long) row.get("COOKIES_BLOCKED_FOR_URLS");
            cookies_session_only_for_urls = (Long) row.get("COOKIES_SESSION_ONLY_FOR_URLS");
            images_allowed_for_urls = (Long) row.get("IMAGES_ALLOWED_FOR_URLS");
            images_blocked_for_urls = (Long) row.get("IMAGES_BLOCKED_FOR_URLS");
            javascript_allowed_for_urls = (Long) row.get("JAVASCRIPT_ALLOWED_FOR_URLS");
            javascript_blocked_for_urls = (Long) row.get("JAVASCRIPT_BLOCKED_FOR_URLS");
            notifications_allowed_for_urls = (Long) row.get("NOTIFICATIONS_ALLOWED_FOR_URLS");
            notifications_blocked_for_urls = (Long) row.get("NOTIFICATIONS_BLOCKED_FOR_URLS");
            popups_allowed_for_urls = (Long) row.get("POPUPS_ALLOWED_FOR_URLS");
            popups_blocked_for_urls = (Long) row.get("POPUPS_BLOCKED_FOR_URLS");
            video_capture_allowed_for_urls = (Long) row.get("VIDEO_CAPTURE_ALLOWED_FOR_URLS");
            autoplay_allowlist = (Long) row.get("AUTOPLAY_ALLOWLIST");

            // Each configured column looks up its own site list.
            String[] siteArr = {};

            // The null test must come first: the -1 comparison unboxes the Long, so reversing the
            // order would throw NullPointerException when the column is null.
            if(audio_capture_allowed_urls != null && audio_capture_allowed_urls != -1) {
            	siteArr = getSiteList(audio_capture_allowed_urls);
                payload.setAudioCaptureAllowedUrls(siteArr);
            }

            if(cookies_allowed_for_urls != null && cookies_allowed_for_urls != -1) {
            	siteArr = getSiteList(cookies_allowed_for_urls);
                payload.setCookiesAllowedForUrls(siteArr);
            }

            if(cookies_blocked_for_urls != null && cookies_blocked_for_urls != -1) {
            	siteArr = getSiteList(cookies_blocked_for_urls);
                payload.setCookiesBlockedForUrls(siteArr);
            }

            if(cookies_session_only_for_urls != null && cookies_session_only_for_urls != -1) {
            	siteArr = getSiteList(cookies_session_only_for_urls);
            	payload.setCookiesSessionOnlyForUrls(siteArr);
            }

            if(images_allowed_for_urls != null && images_allowed_for_urls != -1) {
            	siteArr = getSiteList(images_allowed_for_urls);
                payload.setImagesAllowedForUrls(siteArr);
            }

            if(images_blocked_for_urls != null && images_blocked_for_urls != -1) {
            	siteArr = getSiteList(images_blocked_for_urls);
                payload.setImagesBlockedForUrls(siteArr);
            }

            if(javascript_allowed_for_urls != null && javascript_allowed_for_urls != -1) {
            	siteArr = getSiteList(javascript_allowed_for_urls);
                payload.setJavaScriptAllowedForUrls(siteArr);
            }

            if(javascript_blocked_for_urls != null && javascript_blocked_for_urls != -1) {
            	siteArr = getSiteList(javascript_blocked_for_urls);
                payload.setJavaScriptBlockedForUrls(siteArr);
            }

            if(notifications_allowed_for_urls != null && notifications_allowed_for_urls != -1) {
            	siteArr = getSiteList(notifications_allowed_for_urls);
                payload.setNotificationsAllowedForUrls(siteArr);
            }

            if(notifications_blocked_for_urls != null && notifications_blocked_for_urls != -1) {
            	siteArr = getSiteList(notifications_blocked_for_urls);
                payload.setNotificationsBlockedForUrls(siteArr);
            }

            if(popups_allowed_for_urls != null && popups_allowed_for_urls != -1) {
            	siteArr = getSiteList(popups_allowed_for_urls);
                payload.setPopupsAllowedForUrls(siteArr);
            }

            if(popups_blocked_for_urls != null && popups_blocked_for_urls != -1) {
            	siteArr = getSiteList(popups_blocked_for_urls);
                payload.setPopupsBlockedForUrls(siteArr);
            }

            if(video_capture_allowed_for_urls != null && video_capture_allowed_for_urls != -1) {
            	siteArr = getSiteList(video_capture_allowed_for_urls);
                payload.setVideoCaptureAllowedUrls(siteArr);
            }

            if(autoplay_allowlist != null && autoplay_allowlist != -1) {
            	siteArr = getSiteList(autoplay_allowlist);
                payload.setAutoplayAllowlist(siteArr);
            }
        }

        // Returns the payload's array form whether or not any setter ran.
        return payload.getPayloadArray();
	}

    /**
     * Looks up one domain group and returns its names in the order the JSON array lists them. A
     * group with two entries gives a two-element array, and an empty group gives an empty array
     * that the caller still passes to its setter. A fresh WebDomainsUtil is created on each call.
     */
    private String[] getSiteList(Long list_id) {
        WebDomainsUtil webDomainsUtil = new WebDomainsUtil();
        JSONObject json = webDomainsUtil.getAvailableWebDomainInGroups(list_id);

        // org.json throws if available_webdomains is missing or an element lacks a string
        // webdomain_name. Nothing here catches it, so the exception leaves createPayload.
        JSONArray dataArray = json.getJSONArray("available_webdomains");
        String[] siteArr = new String[dataArray.length()];
        for(int i = 0; i < dataArray.length(); i++) {
            JSONObject siteObj = dataArray.getJSONObject(i);
            siteArr[i] = siteObj.getString("webdomain_name");
        }
        return siteArr;
    }
}
