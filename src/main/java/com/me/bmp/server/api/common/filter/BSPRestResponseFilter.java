/*
 * Runs on each outgoing JAX-RS response: logs the status, method and absolute URL, then replaces
 * the entity with a string before it is written. JSONObject and JSONArray entities are rebuilt
 * recursively with lower-cased keys and BEAN_NAME entries removed. Inside objects, string values
 * that parse as JSON arrays are expanded into real arrays. Byte arrays pass through unchanged,
 * other entities become their toString(), and credentials are flushed through the auth utility at
 * the end.
 */
package com.me.bmp.server.api.common.filter;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

import org.json.JSONArray;
import org.json.JSONObject;

@Provider
public class BSPRestResponseFilter implements ContainerResponseFilter {

	
	/**
	 * Uses the same "BSPApiLogger" name as the exception mapper, so both write to one log.
	 */
	Logger apiLogger = Logger.getLogger("BSPApiLogger");
	@Override
	public void filter(final ContainerRequestContext containerRequestContext, final ContainerResponseContext containerResponseContext)
			throws IOException {

		final int statusCode = containerResponseContext.getStatus();
		final URI urlInfo = containerRequestContext.getUriInfo().getAbsolutePath();
		final String requestMethod =  containerRequestContext.getMethod();
		final String seperator = " | ";
		apiLogger.log(Level.INFO, "{0}{1}{2}{3}{4}{5}",
				new Object[] { statusCode, seperator, requestMethod,
						seperator, urlInfo, seperator });
		
		// Null entities, such as a 204 No Content response, are left untouched.
		if (containerResponseContext.getEntity() != null) {
			if (containerResponseContext.getEntity() instanceof JSONObject) {
				containerResponseContext.setEntity(
						wrapServerJSONToCaseInsensitiveUserJSON(
								(JSONObject) containerResponseContext.getEntity()).toString());
			} else if (containerResponseContext.getEntity() instanceof JSONArray) {
				containerResponseContext.setEntity(
						wrapServerJSONToCaseInsensitiveUserJSON(
								(JSONArray) containerResponseContext.getEntity()).toString());
			}
			else if(!(containerResponseContext.getEntity() instanceof byte[])){
				containerResponseContext.setEntity(containerResponseContext.getEntity().toString());
			}
		}
		ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
	}
	
	/**
	 * Builds a new object rather than renaming keys in place, but the remove call first changes
	 * the caller's object. Keys are lower-cased, so "Profile_ID" becomes "profile_id". If two keys
	 * differ only by case, the one iterated later overwrites the earlier one.
	 */
	public JSONObject wrapServerJSONToCaseInsensitiveUserJSON(final JSONObject json) {
		
		final JSONObject newJSON = new JSONObject();
		json.remove("BEAN_NAME");
		final Iterator keyIterator = json.keys(); 
		while (keyIterator.hasNext()) {
			
			final String key = (String) keyIterator.next();
			if (json.get(key) instanceof JSONObject) {
				final JSONObject valueJSON = wrapServerJSONToCaseInsensitiveUserJSON(json.getJSONObject(key));
				newJSON.put(key.toLowerCase(), valueJSON);
			} 
			else if (json.get(key) instanceof JSONArray) {
				newJSON.put(key.toLowerCase(), wrapServerJSONToCaseInsensitiveUserJSON(json.getJSONArray(key)));
			} 
			else if(json.get(key) instanceof String)
			{
				// Every string value is tried as a JSON array: "[1,2]" becomes an array of 1 and
				// 2. "abc" or "{}" throws, and the original string is kept.
				try {
					final JSONArray array = new JSONArray(String.valueOf(json.get(key)));
					newJSON.put(key.toLowerCase(), wrapServerJSONToCaseInsensitiveUserJSON(array) );
				} catch (final Exception e) {
					newJSON.put(key.toLowerCase(), String.valueOf(json.get(key)));
				}
			}
			else if( json.get(key) instanceof Boolean)
			{
				// Booleans keep their type. Every other value, including numbers and
				// JSONObject.NULL, falls through to its string form, so 42 becomes "42".
				newJSON.put(key.toLowerCase(), json.get(key));
			}
			else {
				newJSON.put(key.toLowerCase(), String.valueOf(json.get(key)));
			}
		}
		return newJSON;
	}
	/**
	 * Elements keep their positions, and only nested objects and arrays are rewritten. Unlike
	 * object values, scalars here are neither stringified nor parsed as arrays.
	 */
	public JSONArray wrapServerJSONToCaseInsensitiveUserJSON(final JSONArray valueJSONArray) {
		final JSONArray newvalueJSONArray = new JSONArray();
		for (int i = 0; i < valueJSONArray.length(); i++) {
			if (valueJSONArray.get(i) instanceof JSONObject) {
				newvalueJSONArray.put(wrapServerJSONToCaseInsensitiveUserJSON(valueJSONArray.getJSONObject(i)));
			} 
			else if (valueJSONArray.get(i) instanceof JSONArray) {
				newvalueJSONArray.put(wrapServerJSONToCaseInsensitiveUserJSON(valueJSONArray.getJSONArray(i)));
			} 
			else {
				newvalueJSONArray.put(valueJSONArray.get(i));
			}
		}
		return newvalueJSONArray;
	}

}
