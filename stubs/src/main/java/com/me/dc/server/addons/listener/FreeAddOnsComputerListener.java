// Stands in for the host's listener type: told which computers left the free add-on computers.
package com.me.dc.server.addons.listener;

public interface FreeAddOnsComputerListener {

    void computersModified(Long[] resIDList);
}
