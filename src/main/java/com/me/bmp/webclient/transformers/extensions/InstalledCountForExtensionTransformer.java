/*
 * Fills the installed-count column for extensions in one of two ways, chosen by the column's
 * property name. For ExtensionDetails.EXTENSION_ID, it counts rows for that extension by joining
 * ExtensionDetails through ResourceToExtensions, ManagedComputer and ManagedResourceBsp, filtered
 * by managed status 61, then writes the count to VALUE. For ExtensionSummary.INSTALLED_COUNT, the
 * stored value is copied directly. Both paths put the value into a PAYLOAD JSON object under
 * extension_count, and the database path releases its connection and data set in finally.
 */
package com.me.bmp.webclient.transformers.extensions;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InstalledCountForExtensionTransformer extends RolecheckerTransformer {

	private static Logger logger = Logger.getLogger("BMPConfigurationLogger");

	public InstalledCountForExtensionTransformer() {
	}

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		super.renderCell(tableContext);
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String columnalais = tableContext.getPropertyName();

		if (columnalais.equals("ExtensionDetails.EXTENSION_ID")) {

			Connection conn = null;
			DataSet ds = null;
			try {

				SelectQuery query = new SelectQueryImpl(Table.getTable("ExtensionDetails"));
				Join extension_in_res = new Join("ExtensionDetails", "ResourceToExtensions", new String[] { "EXTENSION_ID" }, new String[] { "EXTENSION_ID" }, 2);
				Join managedresource_cri = new Join("ResourceToExtensions", "ManagedComputer", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
				Join managedresourcebsp_cri = new Join("ManagedComputer", "ManagedResourceBsp", new String[] { "RESOURCE_ID" }, new String[] { "MANAGED_RESOURCE_ID" }, 2);
				query.addJoin(extension_in_res);
				query.addJoin(managedresource_cri);
				query.addJoin(managedresourcebsp_cri);

				// The extension id comes from the cell's own value, so each rendered cell runs its
				// own query.
				Criteria cr1 = new Criteria(new Column("ExtensionDetails", "EXTENSION_ID"), tableContext.getPropertyValue(), 0);
				Criteria cr2 = new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
				cr1 = cr1.and(cr2);
				query.setCriteria(cr1);

				// The only select column is a count of MANAGED_RESOURCE_ID, aliased so it can be
				// read back by name below.
				Column extensionID = new Column("ResourceToExtensions", "MANAGED_RESOURCE_ID").count();
				extensionID.setColumnAlias("extension_count");
				query.addSelectColumn(extensionID);

				RelationalAPI relapi = RelationalAPI.getInstance();
				conn = relapi.getConnection();
				// Called with the query just before it runs. Its return value is ignored, so the
				// query executed is the same object that was passed in.
				RBCAUtil.getInstance().getRBCAQuery(query);
				ds = relapi.executeQuery(query, conn);

				// If no row comes back, VALUE keeps what the parent renderer set, and that value
				// goes into PAYLOAD.
				if (ds.next()) {
					columnProperties.put("VALUE", ds.getValue("extension_count"));
				}

				JSONObject response = new JSONObject();
				response.put("extension_count", columnProperties.get("VALUE"));
				columnProperties.put("PAYLOAD", response);
			} catch (Exception e) {
				// Failures become a SyMException with code 500; finally still closes the
				// connection and data set.
				throw new SyMException(500, e.getMessage(), null);
			} finally {
				closeConnection(conn, ds);
			}
		} else if (columnalais.equals("ExtensionSummary.INSTALLED_COUNT")) {

			columnProperties.put("VALUE", tableContext.getPropertyValue());
			JSONObject response = new JSONObject();
			response.put("extension_count", columnProperties.get("VALUE"));
			columnProperties.put("PAYLOAD", response);
		}

	}

	/**
	 * Closes the data set before the connection. Each is skipped when null, as when getConnection
	 * or executeQuery failed. A close failure is logged as a warning and does not stop the other
	 * close.
	 */
	private void closeConnection(Connection conn, DataSet ds) {
		if (ds != null) {
			try {
				ds.close();
			} catch (SQLException ex) {
				logger.log(Level.WARNING, " *** Exception while closing the DS *** ", ex);
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException ex) {
				logger.log(Level.WARNING, " *** Exception while closing the conn *** ", ex);
			}
		}
	}
}
