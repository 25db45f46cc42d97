/*
 * Writes one-line records of agent command traffic to the BMPOneLineLogger logger, each tagged
 * with the agent's RESOURCE_ID, the CommandUUID and the current time in epoch milliseconds.
 */
package com.me.bmp.server.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BMPOneLineLogger{
	
	private static BMPOneLineLogger logger=null;
	
	public static BMPOneLineLogger getInstance(){
		if(logger == null)
			logger = new BMPOneLineLogger();
		return logger;
	}
	public Logger getLogger() {
        return Logger.getLogger("BMPOneLineLogger");
    }
	
	/**
	 * An AssetScan;AssetScan UUID, in any letter case, logs at SEVERE: with the UUID when Status
	 * contains lowercase "error", otherwise as inventory data. A missing CommandUUID becomes ""
	 * and falls to the INFO branch.
	 */
	public void addAgentCommandRequestLog(JSONObject message){
		String msgType = message.optString("CommandUUID",""); //NO I18N
		if(msgType.equalsIgnoreCase("AssetScan;AssetScan")){
			String status = message.optString("Status","");
			if(status.contains("error")){
				getLogger().log(Level.SEVERE,"Data Recieved From Agent ResourceId {0} ,Data - {1} recieved @{2}",new Object[]{message.optString("RESOURCE_ID"),msgType,System.currentTimeMillis()}); //NO I18N
				return;
			}
			getLogger().log(Level.SEVERE,"Data Recieved From Agent ResourceId {0} ,Inventory data recieved @{1}",new Object[]{message.optString("RESOURCE_ID"),System.currentTimeMillis()}); //NO I18N
		}
		else{
			getLogger().log(Level.INFO,"Data Recieved From Agent ResourceId {0} ,Data - {1} recieved @{2}",new Object[]{message.optString("RESOURCE_ID"),msgType,System.currentTimeMillis()});
		}	
	}
	public void addAgentCommandResponseLog(JSONObject message){
		String msgType = message.optString("CommandUUID",""); //NO I18N
		getLogger().log(Level.INFO,"Command Sent to the agent {0} From the Server - {1} @{2}",new Object[]{message.optString("RESOURCE_ID"),msgType,System.currentTimeMillis()});
	}
}
