package com.me.bmp.server.inv.util;

import java.util.HashMap;

/**
 * Maps an extension as it is named by its store id and browser to its ExtensionGroups row. The
 * group's id is the id of a Binaries row of type 7, which the caller sets.
 */
public class ExtensionMapper implements BMPInvMapper {

	private static final HashMap<String, String> MAPPER = new HashMap<String, String>();

	static {
		MAPPER.put("Id", "ID");
		MAPPER.put("browser_type", "BROWSER_TYPE");
		MAPPER.put("Type", "EXTENSION_TYPE");
		MAPPER.put("customer_id", "CUSTOMER_ID");
	}

	public String getTableName() {
		return "ExtensionGroups";
	}

	public HashMap<String, String> getMapper() {
		return MAPPER;
	}
}
