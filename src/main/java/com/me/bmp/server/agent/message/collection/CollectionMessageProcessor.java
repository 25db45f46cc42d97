package com.me.bmp.server.agent.message.collection;

import com.me.bmp.agent.handlers.command.CollectionCommandResponseHandler;
import com.me.bmp.server.agent.message.MessageProcessor;
import com.me.bmp.server.extension.ExtensionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MessageHandler selects these methods by name, so renaming one needs a matching change there.
 */
public class CollectionMessageProcessor extends MessageProcessor{
	public void updateCollectionResponse(JSONObject message)
		    throws ClassNotFoundException, InstantiationException, JSONException, IllegalAccessException, Exception
		  {
		    new CollectionCommandResponseHandler().processResponse(message);
	}
	
	public void redeployCollections(JSONObject message)
	{
		new ExtensionHandler().associateExtensions(message);
	}

}
