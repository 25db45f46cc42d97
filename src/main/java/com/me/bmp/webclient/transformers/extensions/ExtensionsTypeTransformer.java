/*
 * Localizes the extension type column. After the parent renders the cell, the raw type in VALUE is
 * matched case-insensitively against six known names and replaced with the message for key
 * bmp.inventory.EXTENSION_TYPE.<name>; any other name shows "--". Other columns are left as the
 * parent rendered them. Errors, including a null VALUE, are rethrown as a SyMException with status
 * 500.
 */
package com.me.bmp.webclient.transformers.extensions;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.util.HashMap;

import javax.ws.rs.core.Response;

public class ExtensionsTypeTransformer extends RolecheckerTransformer {

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		super.renderCell(tableContext);
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String columnalais = tableContext.getPropertyName();
		if(columnalais.equals("ExtensionGroups.EXTENSION_TYPE")){
			try {
				String extensionType = (String) columnProperties.get("VALUE");
				// Matching ignores case, so "Hosted_App" still takes the hosted_app branch and
				// gets that message.
				if (extensionType.equalsIgnoreCase("extension")) {
					columnProperties.put("VALUE", I18N.getMsg("bmp.inventory.EXTENSION_TYPE.extension",
							new Object[0]));
				} else if (extensionType.equalsIgnoreCase("hosted_app")) {
					columnProperties.put("VALUE", I18N.getMsg("bmp.inventory.EXTENSION_TYPE.hosted_app",
							new Object[0]));
				} else if (extensionType.equalsIgnoreCase("packaged_app")) {
					columnProperties.put("VALUE", I18N.getMsg("bmp.inventory.EXTENSION_TYPE.packaged_app",
							new Object[0]));
				} else if (extensionType.equalsIgnoreCase("legacy_packaged_app")) {
					columnProperties.put("VALUE", I18N.getMsg("bmp.inventory.EXTENSION_TYPE.legacy_packaged_app",
							new Object[0]));
				}  else if (extensionType.equalsIgnoreCase("theme")) {
					columnProperties.put("VALUE", I18N.getMsg("bmp.inventory.EXTENSION_TYPE.theme",
							new Object[0]));
				} else if (extensionType.equalsIgnoreCase("login_screen_extension")) {
					columnProperties.put("VALUE", I18N.getMsg("bmp.inventory.EXTENSION_TYPE.login_screen_extension",
							new Object[0]));
				} else {
					// Unknown types show "--" rather than the raw text.
					columnProperties.put("VALUE", "--");
				}
			} catch (Exception e) {
				throw new SyMException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage(), null);
			}
		}
	}

	private String changeExtensionType(String extensionType) {
		extensionType = extensionType.replaceAll("_", " ");
		extensionType = extensionType.substring(0, 1).toUpperCase() + extensionType.substring(1);
		return extensionType;
	}
}
