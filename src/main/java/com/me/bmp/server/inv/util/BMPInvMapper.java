package com.me.bmp.server.inv.util;

import java.util.HashMap;

/**
 * What BMPInvDataPopulator.populate needs from a mapper class it loads by name: the table of the
 * row to fill, and which JSON key fills which column. A mapper needs a no-argument constructor.
 */
public interface BMPInvMapper {

	String getTableName();

	/**
	 * Keys are JSON keys of the data given to populate, values are column names of the table.
	 */
	HashMap<String, String> getMapper();
}
