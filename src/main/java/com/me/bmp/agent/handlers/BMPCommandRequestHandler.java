package com.me.bmp.agent.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.me.bmp.agent.handlers.command.CollectionCommandResponseHandler;
import com.me.bmp.server.agent.PostInstallationHandler;
import com.me.bmp.server.command.BMPCommandRepository;
import com.me.bmp.server.inv.datapopulator.BMPInvDataHandler;
import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.bmp.server.payload.PayloadHandler;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Answers an agent's command request. The request names the computer (RESOURCE_ID) and, when it
 * reports on a command it ran, the command's CommandUUID as the agent received it with its Status:
 * "Acknowledged" (done), "Error" (failed, with ErrorMsg), "NotNow" (to be sent again); "Idle"
 * reports nothing. The answer is the computer's next command, "{}" when there is none. The
 * request may also carry LoggedOnUsers, ComponentVersion (with an acknowledged InstallAgent) and,
 * with an acknowledged AssetScan, the inventory as UserName, BrowserInventory and Inetcpl.
 */
public class BMPCommandRequestHandler {

	private Logger logger = Logger.getLogger("BMPConfigurationLogger");

	public String processRequest(JSONObject requestData) throws Exception {
		Long resourceID = requestData.getLong("RESOURCE_ID");
		String status = requestData.optString("Status", "Idle");
		BSPUtil.addOrupdateAgentLastContact(resourceID, System.currentTimeMillis(), "CommandRequest", requestData.optString("LoggedOnUsers", null), null, null);
		// First contact: the computer is registered (installation status 21) and given its
		// post-installation commands.
		if (DBUtil.getRowFromDB("ManagedResourceBsp", "MANAGED_RESOURCE_ID", resourceID) == null) {
			checkPostInstallation(resourceID);
		}
		if (requestData.has("CommandUUID") && !status.equalsIgnoreCase("Idle")) {
			processCommandResponse(resourceID, requestData, status);
		}
		return getNextCommand(resourceID);
	}

	private void checkPostInstallation(Long resourceID) throws Exception {
		if (PostInstallationHandler.getInstance().checkPostInstallation(resourceID)) {
			logger.log(Level.INFO, "Post installation for resource {0}", resourceID);
			PostInstallationHandler.getInstance().addPostInstallationCommand(resourceID);
		}
	}

	/**
	 * A collection command's report goes to CollectionCommandResponseHandler. For the other
	 * commands, stored by name ("AssetScan;AssetScan" is the command "AssetScan"): an acknowledged
	 * InstallAgent marks the component installed (status 22) and runs the post installation; an
	 * acknowledged AssetScan carrying inventory stores it; then an acknowledged command is cleared
	 * from the computer, a failed one kept at status 7 and a postponed one set back to 12.
	 */
	private void processCommandResponse(Long resourceID, JSONObject requestData, String status) throws Exception {
		String commandUUID = requestData.getString("CommandUUID");
		boolean acknowledged = status.equalsIgnoreCase("Acknowledged");
		if (commandUUID.contains("Collection=")) {
			JSONObject message = new JSONObject();
			message.put("RESOURCE_ID", resourceID);
			message.put("MessageData", requestData);
			new CollectionCommandResponseHandler().processResponse(message);
			return;
		}
		String commandName = commandUUID.substring(commandUUID.lastIndexOf(';') + 1);
		if (commandName.equals("InstallAgent")) {
			if (acknowledged) {
				UpdateQuery updateQuery = new UpdateQueryImpl("ManagedResourceBsp");
				updateQuery.setUpdateColumn("INSTALLATION_STATUS", 22);
				if (requestData.has("ComponentVersion")) {
					updateQuery.setUpdateColumn("COMPONENT_VERSION", requestData.getString("ComponentVersion"));
				}
				updateQuery.setCriteria(new Criteria(Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), resourceID, 0));
				DataAccess.update(updateQuery);
				checkPostInstallation(resourceID);
			}
			return;
		}
		BMPCommandRepository repository = BMPCommandRepository.getInstance();
		if (commandName.equals("AssetScan")) {
			if (acknowledged && (requestData.has("BrowserInventory") || requestData.has("Inetcpl"))) {
				new BMPInvDataHandler().updateInventoryData(requestData);
			} else if (!acknowledged && !status.equalsIgnoreCase("NotNow")) {
				BMPInvDataPopulator.getInstance().updateInvStatus(resourceID, 0, requestData.optString("ErrorMsg", I18N.getMsg("bmp.inventory.ScanFailed", new Object[0])));
			}
		}
		if (acknowledged) {
			repository.clearCommandFromDevice(String.valueOf(resourceID), resourceID, commandName);
		} else {
			Long commandID = repository.getCommandID(commandName);
			if (commandID != null) {
				repository.updateResourceCommandStatus(commandID, resourceID, 1, status.equalsIgnoreCase("NotNow") ? 12 : 7);
			}
			logger.log(Level.INFO, "Command {0} on resource {1}: {2} {3}", new Object[]{commandUUID, resourceID, status, requestData.optString("ErrorMsg", "")});
		}
	}

	/**
	 * A computer still waiting for its component (installation status 21) is told to install it.
	 * Otherwise the next command assigned to it in the command repository: the file of a
	 * collection command, or the payload of a command the server builds (AssetScan, DoFiledownload).
	 */
	private String getNextCommand(Long resourceID) throws Exception {
		Integer installationStatus = (Integer) DBUtil.getValueFromDB("ManagedResourceBsp", "MANAGED_RESOURCE_ID", resourceID, "INSTALLATION_STATUS");
		if (installationStatus != null && installationStatus == 21) {
			return PayloadHandler.getInstance().createBSPAgentInstallCommand().toString();
		}
		String udid = String.valueOf(resourceID);
		BMPCommandRepository repository = BMPCommandRepository.getInstance();
		repository.loadCommandsForDevice(udid, 1);
		DeviceCommand command = repository.getDeviceCommandFromCache(udid, 1);
		if (command == null) {
			return new JSONObject().toString();
		}
		if (command.commandFilePath != null) {
			try (InputStream in = ApiFactoryProvider.getFileAccessAPI().readFile(command.commandFilePath)) {
				return IOUtils.toString(in, StandardCharsets.UTF_8);
			}
		}
		if ("AssetScan".equals(command.commandType)) {
			return PayloadHandler.getInstance().createAssetScanCommand().toString();
		}
		return PayloadHandler.getInstance().createCommandPayload(command.commandType).toString();
	}
}
