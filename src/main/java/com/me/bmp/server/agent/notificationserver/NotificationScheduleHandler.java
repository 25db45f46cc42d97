package com.me.bmp.server.agent.notificationserver;

import com.me.bmp.server.command.BMPCommandRepository;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends the notifications NotificationHandler.sendNotification queued, on the scheduler's thread.
 * A request for a customer (customer_id, without resource_id or group_id) goes to the customer's
 * managed computers.
 */
public class NotificationScheduleHandler implements SchedulerExecutionInterface {

	private Logger logger = Logger.getLogger("BMPServiceLogger");

	public void executeTask(Properties props) {
		if (props.get("resource_id") == null && props.get("group_id") == null && props.get("customer_id") != null) {
			props.put("resource_id", new ArrayList(BMPCommandRepository.getInstance().getManagedResourceList((Long) props.get("customer_id"))));
		}
		Object queuedAt = props.get("time");
		logger.log(Level.INFO, "Sending {0} notification queued {1} ms ago", new Object[]{props.get("command"), queuedAt == null ? 0 : System.currentTimeMillis() - (Long) queuedAt});
		NotificationHandler.getInstance().sendNotifications(props);
	}
}
