package com.me.bmp.server.command;

import com.me.bmp.server.agent.notificationserver.NotificationHandler;
import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Inventory scans of chosen computers.
 */
public class BMPInvCommandHandler {

	private static BMPInvCommandHandler invCommandHandler = null;
	private Logger logger = Logger.getLogger("BMPInventoryLogger");

	public static BMPInvCommandHandler getInstance() {
		if (invCommandHandler == null) {
			invCommandHandler = new BMPInvCommandHandler();
		}
		return invCommandHandler;
	}

	/**
	 * Assigns the AssetScan command to the computers, marks their scan initiated (status 1) and
	 * wakes their agents, which then ask for the command.
	 */
	public void scanDevice(List resourceList) {
		logger.log(Level.INFO, "Browser scan requested for resources {0}", resourceList);
		BMPCommandRepository.getInstance().addscancommand(resourceList);
		for (Object resourceID : resourceList) {
			BMPInvDataPopulator.getInstance().updateInvStatus((Long) resourceID, 1, "Scan Initiated");
		}
		Properties prop = new Properties();
		prop.put("command", "scan");
		prop.put("resource_id", new ArrayList(resourceList));
		NotificationHandler.getInstance().sendNotification(prop);
	}
}
