package com.me.bmp.agent.handlers.command;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.command.BMPCommandRepository;
import com.me.bmp.server.config.BMPProfileAssociateHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Stores what an agent reports for a collection command ("InstallProfile;Collection=42",
 * "RemoveExtension;Collection=42", ...) on one computer.
 */
public class CollectionCommandResponseHandler {

	private Logger logger = Logger.getLogger("BMPConfigurationLogger");

	/**
	 * The message carries RESOURCE_ID and MessageData {"CommandUUID", "Status", "ErrorMsg",
	 * "ErrorCode"}. "Acknowledged" applied the command: an install sets the computer's
	 * CollnToResources row to 6, a removal deletes it with the computer's recent-profile row marked
	 * for delete. Any other status is a failure: the row goes to 7 with the agent's error, and an
	 * ErrorCode is kept in MDMCollnToResErrorCode. The resource's profile history takes the same
	 * status and remarks, and the command is cleared from the computer. A command UUID without a
	 * collection id throws NumberFormatException.
	 */
	public void processResponse(JSONObject message) throws Exception {
		Long resourceID = message.getLong("RESOURCE_ID");
		JSONObject response = message.getJSONObject("MessageData");
		String commandUUID = response.getString("CommandUUID");
		Long collectionID = Long.valueOf(commandUUID.substring(commandUUID.indexOf("Collection=") + "Collection=".length()).trim());
		boolean removal = commandUUID.startsWith("Remove");
		boolean applied = response.optString("Status").equalsIgnoreCase("Acknowledged");
		int status = applied ? 6 : 7;
		String remarks = applied ? I18N.getMsg(removal ? "bmp.policy.removedSuccessfully" : "bmp.policy.appliedSuccessfully", new Object[0])
				: response.optString("ErrorMsg", I18N.getMsg("bmp.policy.failed", new Object[0]));
		logger.log(Level.INFO, "Collection {0} on resource {1}: {2} {3}", new Object[]{collectionID, resourceID, commandUUID, response.optString("Status")});

		Criteria collnCri = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionID, 0)
				.and(new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resourceID, 0));
		DataObject collnDO = DataAccess.get("CollnToResources", collnCri);
		Row collnRow = collnDO.getRow("CollnToResources");
		if (collnRow == null) {
			logger.log(Level.WARNING, "Collection {0} is not deployed to resource {1}", new Object[]{collectionID, resourceID});
		} else if (removal && applied) {
			collnDO.deleteRow(collnRow);
			DataAccess.update(collnDO);
			DataAccess.delete("RecentProfileForResource", new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceID, 0)
					.and(new Criteria(Column.getColumn("RecentProfileForResource", "COLLECTION_ID"), collectionID, 0))
					.and(new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), true, 0)));
		} else {
			collnRow.set("STATUS", status);
			collnRow.set("REMARKS", remarks);
			collnRow.set("REMARKS_EN", remarks);
			collnRow.set("AGENT_APPLIED_TIME", System.currentTimeMillis());
			collnDO.updateRow(collnRow);
			DataAccess.update(collnDO);
		}
		if (collnRow != null) {
			UpdateQuery historyQuery = new UpdateQueryImpl("ResourceToProfileHistory");
			historyQuery.setUpdateColumn("COLLECTION_STATUS", status);
			historyQuery.setUpdateColumn("REMARKS", remarks);
			historyQuery.setUpdateColumn("LAST_MODIFIED_TIME", System.currentTimeMillis());
			historyQuery.setCriteria(new Criteria(Column.getColumn("ResourceToProfileHistory", "RESOURCE_ID"), resourceID, 0)
					.and(new Criteria(Column.getColumn("ResourceToProfileHistory", "COLLECTION_ID"), collectionID, 0)));
			DataAccess.update(historyQuery);
			if (!applied && response.has("ErrorCode")) {
				DataObject errorDO = DataAccess.get("MDMCollnToResErrorCode", new Criteria(Column.getColumn("MDMCollnToResErrorCode", "COLLECTION_ID"), collectionID, 0)
						.and(new Criteria(Column.getColumn("MDMCollnToResErrorCode", "RESOURCE_ID"), resourceID, 0)));
				Row errorRow = errorDO.getRow("MDMCollnToResErrorCode");
				if (errorRow == null) {
					errorRow = new Row("MDMCollnToResErrorCode");
					errorRow.set("COLLECTION_ID", collectionID);
					errorRow.set("RESOURCE_ID", resourceID);
					errorDO.addRow(errorRow);
				}
				errorRow.set("ERROR_CODE", response.getInt("ErrorCode"));
				errorDO.updateRow(errorRow);
				DataAccess.update(errorDO);
			}
			BMPProfileAssociateHandler.getInstance().updateDeviceProfileSummary(resourceID);
		}
		BMPCommandRepository.getInstance().clearCommandFromDevice(String.valueOf(resourceID), resourceID, commandUUID);
	}
}
