/*
 * Renders a group-count column cell: after the parent transformer renders it, a non-null property
 * value is wrapped as GROUPCOUNT in a JSON object and stored under PAYLOAD in the cell's rendered
 * attributes.
 */
package com.me.bmp.webclient.transformers.policies;

import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AssociatedGroupsCountTransformer extends RolecheckerTransformer {
	public Logger logger = Logger.getLogger("BMPConfigurationLogger");

	public AssociatedGroupsCountTransformer() {
	}

	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			super.renderCell(tableContext);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object propsValue = tableContext.getPropertyValue();  // Groups count

			// A null value adds no PAYLOAD entry at all.
			if (propsValue != null) {
				JSONObject response = new JSONObject();
				response.put("GROUPCOUNT", propsValue);
				columnProperties.put("PAYLOAD", response);
			}

		} catch (Exception e) {
			// Failures are logged and not rethrown, so renderCell still returns normally.
			logger.log(Level.SEVERE, "Exception while render cell....", e);
		}
	}
}
