package com.me.bmp.server.agent.message;

import org.json.JSONObject;

/**
 * Handles the agent messages MessageHandler routes to it.
 */
public abstract class AbstractMessageProcessor {

	public abstract void updateMessageData(JSONObject message) throws Exception;
}
