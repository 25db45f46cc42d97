package com.me.bmp.server.inv.util;

import java.util.HashMap;

/**
 * Maps an extension's state on one computer, as the agent reports it, to its
 * InstalledExtensionDetailsInResource row. "State" is the boolean enabled state.
 */
public class ExtensionToResourceDetailsMapper implements BMPInvMapper {

	private static final HashMap<String, String> MAPPER = new HashMap<String, String>();

	static {
		MAPPER.put("State", "IS_ENABLED");
		MAPPER.put("InstallType", "EXTN_INSTALL_TYPE");
		MAPPER.put("InstallTime", "INSTALLED_TIME");
		MAPPER.put("Profile", "PROFILE_NAME");
	}

	public String getTableName() {
		return "InstalledExtensionDetailsInResource";
	}

	public HashMap<String, String> getMapper() {
		return MAPPER;
	}
}
