package com.me.bmp.server.agent.message;

import com.me.bmp.server.agent.message.collection.CollectionMessageProcessor;
import com.me.bmp.server.agent.message.extension.ExtensionMessageProcessor;
import com.me.bmp.server.agent.message.inventory.InventoryMessageProcessor;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler {
	/**
	 * An unmatched MessageType leaves the processor null, so this throws NullPointerException
	 * instead of skipping the message.
	 */
	public void handleMessage(JSONObject message) throws Exception {
		AbstractMessageProcessor messageProcessor = getMessageProcessor(message);
		messageProcessor.updateMessageData(message);
	}
	public AbstractMessageProcessor getMessageProcessor(JSONObject message) throws JSONException {
	    AbstractMessageProcessor messageProcessor = null;
	    // A missing "Message" or "MessageType" throws JSONException before any processor is
	    // chosen.
	    String messageType = message.getJSONObject("Message").getString("MessageType");
	    // the processor invokes the method named in "methodName"
	    switch (messageType) {
	      // The method name is written into the caller's own message object.
	      case "DisableExtension": 
	        message.put("methodName", "updateDisabledExtension");
	        messageProcessor = new ExtensionMessageProcessor(); 
	        break;
	      // AssetScan and UserActivity share one processor type and differ only in the method
	      // invoked.
	      case "AssetScan": 
	        message.put("methodName", "updateInventoryData");
	        messageProcessor = new InventoryMessageProcessor();
	        break;
	      case "UserActivity": 
	        message.put("methodName", "updateBrowserHistory");
	        messageProcessor = new InventoryMessageProcessor();
	        break;
	      case "Collection": 
	          message.put("methodName", "updateCollectionResponse");
	          messageProcessor = new CollectionMessageProcessor();
	          break;
	      case "CollectionsRetry": 
	          message.put("methodName", "redeployCollections");
	          messageProcessor = new CollectionMessageProcessor();
	          break;
	    }
	    return messageProcessor;
	 }
}
