package com.me.bmp.server.agent.message;

import org.json.JSONObject;

/**
 * Handles the agent messages MessageHandler routes to it. An agent posts a message as
 * {"RESOURCE_ID":42,"Message":{"MessageType":"AssetScan"},"MessageData":{...}}: MessageData is
 * the inventory for AssetScan (see InventoryMessageProcessor), the browsing for UserActivity,
 * {"Id","State"} for DisableExtension and {"CommandUUID","Status","ErrorMsg","ErrorCode"} for
 * Collection; CollectionsRetry names the failed extension packages in "FailurePackageIds" beside
 * Message.
 */
public abstract class AbstractMessageProcessor {

	public abstract void updateMessageData(JSONObject message) throws Exception;
}
