/*
 * Renders a policy name cell by adding a PAYLOAD JSON object that tells the client whether the
 * request was made with the trash flag set.
 */
package com.me.bmp.webclient.transformers.policies;

import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PoliciesNameTransformer extends RolecheckerTransformer {
	public Logger logger = Logger.getLogger("BMPConfigurationLogger");

	public PoliciesNameTransformer() {
	}

	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			super.renderCell(tableContext);
			// The flag comes from the request, not the row, so every cell in one request gets the
			// same isTrash value.
			String trashReq = tableContext.getViewContext().getRequest().getParameter("trash");
			Boolean trash = false;
			// The match ignores case, so "TRUE" gives true. "yes", an empty value or a missing
			// parameter all give false.
			if (trashReq != null && trashReq.equalsIgnoreCase("true")) {
				trash = true;
			}
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object propsValue = tableContext.getPropertyValue();

			// The property value only decides whether PAYLOAD is added. The value itself is not
			// copied into the payload.
			if (propsValue != null) {
				JSONObject response = new JSONObject();
				response.put("isTrash", trash);
				columnProperties.put("PAYLOAD", response);
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while render cell....", e);
		}
	}
}
