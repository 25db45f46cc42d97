package com.me.bmp.server.config.task;

import com.me.bmp.server.agent.notificationserver.NotificationHandler;
import com.me.bmp.server.command.BMPCommandRepository;
import com.me.bmp.server.config.BMPProfileAssociateHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler task that queues the collections' install or remove commands for the target devices
 * (resourceList). commandName InstallProfile installs, RemoveProfile removes; each collection's
 * command is the action followed by its profile's command name (profileCollectionList), for example
 * InstallExtension. Installing first clears the device's queued commands of the profile's other
 * versions and its pending removal. Removing clears the queued install, and devices that never
 * applied the collection (collnToProfileDirectRemovalResources) lose it at once without a remove
 * command. The devices are then told to contact the server.
 */
public class AssignBMPCommandTask implements SchedulerExecutionInterface {

    Logger logger = Logger.getLogger("BMPConfigLogger");

    @Override
    public void executeTask(Properties taskInfo) {
        List resourceList = (List) taskInfo.get("resourceList");
        List profileCollectionList = (List) taskInfo.get("profileCollectionList");
        Map<Long, Long> profileCollnMap = (Map<Long, Long>) taskInfo.get("profileCollnMap");
        Map<Long, List> directRemovals = (Map<Long, List>) taskInfo.get("collnToProfileDirectRemovalResources");
        String commandName = (String) taskInfo.get("commandName");
        boolean isRemove = commandName != null && commandName.startsWith("Remove");
        try {
            if (resourceList == null || resourceList.isEmpty() || profileCollectionList == null) {
                return;
            }
            if (profileCollnMap == null) {
                profileCollnMap = new HashMap<Long, Long>();
                for (Object profileCollection : profileCollectionList) {
                    Properties profileColProp = (Properties) profileCollection;
                    profileCollnMap.put((Long) profileColProp.get("PROFILE_ID"), (Long) profileColProp.get("COLLECTION_ID"));
                }
            }
            BMPCommandRepository commandRepository = BMPCommandRepository.getInstance();
            BMPProfileAssociateHandler associateHandler = BMPProfileAssociateHandler.getInstance();
            if (isRemove) {
                associateHandler.removeInstallProfileCommand(resourceList, profileCollnMap);
            } else {
                associateHandler.removeCollectionCommandsForSameProfile(resourceList, profileCollnMap, true, "Install");
                associateHandler.removeCollectionCommandsForSameProfile(resourceList, profileCollnMap, false, "Remove");
            }
            for (Object profileCollection : profileCollectionList) {
                Properties profileColProp = (Properties) profileCollection;
                Long collectionID = (Long) profileColProp.get("COLLECTION_ID");
                String profileCommand = (String) profileColProp.get("commandName");
                List targets = new ArrayList(resourceList);
                if (isRemove && directRemovals != null && directRemovals.get(collectionID) != null) {
                    List direct = new ArrayList(directRemovals.get(collectionID));
                    direct.retainAll(targets);
                    if (!direct.isEmpty()) {
                        associateHandler.deleteRecentProfileForResourceListCollection(direct, collectionID);
                        associateHandler.updateDeviceProfileSummary(direct);
                        targets.removeAll(direct);
                    }
                }
                if (targets.isEmpty()) {
                    continue;
                }
                String commandType = (isRemove ? "Remove" : "Install") + (profileCommand == null ? "Profile" : profileCommand);
                List commandList = commandRepository.getCollectionIdsCommandList(new ArrayList(Arrays.asList(collectionID)), commandType);
                commandRepository.assignCommandToDevices(commandList, targets);
                logger.log(Level.INFO, "{0} of collection {1} assigned to {2}", new Object[]{commandType, collectionID, targets});
            }
            Properties notification = new Properties();
            notification.put("resource_id", new ArrayList(resourceList));
            notification.put("command", "profile");
            NotificationHandler.getInstance().sendNotification(notification);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in assigning the collection commands", ex);
        }
    }
}
