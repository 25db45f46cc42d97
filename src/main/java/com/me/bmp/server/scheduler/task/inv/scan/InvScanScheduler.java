/*
 * Runs one scheduled browser asset scan for the customer that owns the firing schedule. It creates
 * an AssetScan command, sets all computers' inventory status to 1 with the remark Scan Initiated,
 * assigns the command to all of that customer's devices, and then sends a scan notification
 * carrying the customer id.
 */
package com.me.bmp.server.scheduler.task.inv.scan;

import com.me.bmp.server.agent.notificationserver.NotificationHandler;
import com.me.bmp.server.command.BMPCommandRepository;
import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvScanScheduler implements SchedulerExecutionInterface
{
    Logger logger = Logger.getLogger("BMPInventoryLogger");

    public InvScanScheduler()
    {
    }

    public void executeTask(Properties props)
    {
        // String concatenation turns a missing scheduleName into the text null rather than a null
        // reference.
        String scheduleName = ""+props.get("scheduleName");
        Long customerID = ApiFactoryProvider.getSchedulerAPI().getCustomerID(scheduleName);
        Long commandID = BMPCommandRepository.getInstance().addCommand("AssetScan");

        logger.log(Level.INFO, " *** Schedule Browser Scan started for customer ID {0} ", new Object[]{customerID});
        int scanStatus = 1;
        String remarks = "Scan Initiated";
        BMPInvDataPopulator.getInstance().updateAllComputerInvStatus(scanStatus, remarks, customerID);
        // Assigns the command id created above, and does so before the notification goes out.
        BMPCommandRepository.getInstance().assignCommandToAllDevices(commandID, customerID);

        Properties prop = new Properties();
        prop.put("command", "scan");
        prop.put("customer_id", customerID);
        NotificationHandler.getInstance().sendNotification(prop);
    }
}
