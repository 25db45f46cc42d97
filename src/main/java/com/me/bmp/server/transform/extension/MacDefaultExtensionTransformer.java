package com.me.bmp.server.transform.extension;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.extension.MacDefaultExtensionPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the payloads that force-install the add-on's own extension in every supported browser.
 * The DefaultExtensionSettings row holds no settings of its own: its presence in the profile is
 * what installs the extension.
 */
public class MacDefaultExtensionTransformer {

	/**
	 * Only whether a DefaultExtensionSettings row exists matters; the ConfigData label names the
	 * payloads. Failures are logged at WARNING and not rethrown.
	 */
	public IOSPayload[] createPayload(DataObject dataObject) {
		MacDefaultExtensionPayload payload = null;
		try {
			Iterator iterator = dataObject.getRows("DefaultExtensionSettings");
			if (iterator.hasNext()) {
				Row dataRow = dataObject.getFirstRow("ConfigData");
				String label = dataRow.get("LABEL") == null ? "" : (String) dataRow.get("LABEL");
				payload = new MacDefaultExtensionPayload(1, "MDM", label, label);
				payload.setChromeExtension("mhkgegcmcapcgmnnloigolapjkajgfmd");
				payload.setEdgeExtension("bdgkacbeblomgnaoildjnppjkamgoogc");
				payload.setFirefoxExtension("{2e78202f-99b9-4c02-99e3-67e14823b86e}");
			}
		} catch (Exception e) {
			Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing MacDefaultExtensionTransformer", e);
		}
		return payload == null ? null : payload.getPayloadArray();
	}
}
