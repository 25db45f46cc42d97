package com.me.bmp.server.agent.message;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs the public method named in the message's "methodName", which takes the message as its one
 * JSONObject argument. An exception of that method reaches the caller as it was thrown.
 */
public abstract class MessageProcessor extends AbstractMessageProcessor {

	protected Logger logger = Logger.getLogger("BMPConfigurationLogger");

	public void updateMessageData(JSONObject message) throws Exception {
		String methodName = message.getString("methodName");
		logger.log(Level.INFO, "{0} handles {1} for resource {2}", new Object[]{getClass().getSimpleName(), methodName, message.opt("RESOURCE_ID")});
		Method method = getClass().getMethod(methodName, JSONObject.class);
		try {
			method.invoke(this, message);
		} catch (InvocationTargetException ex) {
			if (ex.getCause() instanceof Exception) {
				throw (Exception) ex.getCause();
			}
			throw ex;
		}
	}
}
