/*
 * Replaces the raw text of the status column with a localized label after the parent renderer has
 * run. "compliant" maps to the compliant label; every other value, including "non compliant" and
 * "noncompliant", maps to the non-compliant label.
 */
package com.me.bmp.webclient.transformers.compliance;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class ComplianceStatusNameTransformer extends RolecheckerTransformer {

	private Logger logger = Logger.getLogger("BMPConfigurationLogger");

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		// The parent renderer runs first, and the code then reads VALUE from the attributes it
		// leaves.
		super.renderCell(tableContext);
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String columnalais = tableContext.getPropertyName();
		if (columnalais.equals("status")) {
			try {
				String compliantStatus = (String) columnProperties.get("VALUE");
				if (compliantStatus.equalsIgnoreCase("compliant")) {
					columnProperties.put("VALUE", I18N.getMsg("bmp.common.COMPLIANT_COMPUTERS", new Object[0]));
				} else if (compliantStatus.equalsIgnoreCase("non compliant") || compliantStatus.equalsIgnoreCase("noncompliant")) {
					columnProperties.put("VALUE", I18N.getMsg("bmp.common.NON_COMPLIANT_COMPUTERS", new Object[0]));
				} else {
					columnProperties.put("VALUE", I18N.getMsg("bmp.common.NON_COMPLIANT_COMPUTERS", new Object[0]));
				}
			} catch (Exception e) {
				// Any failure, including a null VALUE that makes equalsIgnoreCase throw, is
				// rethrown as a SyMException with status 500 and the original message.
				throw new SyMException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage(), null);
			}
		}
	}
}
