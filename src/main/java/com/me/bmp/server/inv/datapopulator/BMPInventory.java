package com.me.bmp.server.inv.datapopulator;

/**
 * A populator of one section of an agent's inventory. BMPInvDataHandler creates it by name, with
 * its no-argument constructor, once per section.
 */
public interface BMPInventory {

	/**
	 * Puts the section's rows into the scan's populator. False when the section cannot be stored,
	 * which fails the whole scan.
	 */
	boolean populateInventoryData(BMPInvdetails inventoryObject) throws Exception;
}
