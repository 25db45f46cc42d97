package com.me.bmp.server.agent.notificationserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.persistence.xml.Do2XmlConverterException;
import com.adventnet.sym.server.nsclient.NSResponse;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wakes agents through the notification service. Targets are split by OS_PLATFORM because mac
 * agents (platform 2) take a different payload and different request codes.
 */
public class NotificationHandler {

    private static NotificationHandler nothandler = null;

    /**
     * Created on the first call and shared afterwards.
     */
    public static NotificationHandler getInstance() {
        if (nothandler == null) {
            nothandler = new NotificationHandler();
        }
        return nothandler;
    }

    /**
     * Builds the payload for non-mac agents as a one-element array under "agentrequestcommand".
     * "install" maps to 1003, "profile" to 1002 and any other type to 1001. A null type throws
     * NullPointerException at the switch.
     */
    public JSONObject getNotificationMesaage(String messageType) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONObject temp = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        temp.put("agent_request_id", "UVH@16730594");
        switch (messageType) {
            case "install":
                temp.put("request_command", 1003);
                break;
            case "profile":
                temp.put("request_command", 1002);
                break;
            default:
                temp.put("request_command", 1001);
                break;
        }
        jsonArray.put(temp);
        jsonObject.put("agentrequestcommand", jsonArray);
        return jsonObject;
    }
    
    /**
     * Builds the payload for mac agents, which use their own codes: "install" 1002, "profile"
     * 1102, anything else 1101. The code sits at the top level, and the request itself is a
     * serialized string, not an array.
     */
    public JSONObject getNotificationMesaageForMAC(String messageType) throws DataAccessException, Do2XmlConverterException, UnsupportedEncodingException {
        JSONObject jsonObject = new JSONObject();
        DataObject dataObject = DataAccess.constructDataObject();
        Row agentRow = new Row("AgentRequestCommand");
        switch (messageType) {
            case "install":{
                agentRow.set("REQUEST_COMMAND", 1002);
                jsonObject.put("request_command", 1002);
            }
            break;
            case "profile":{
                agentRow.set("REQUEST_COMMAND", 1102);
                jsonObject.put("request_command", 1102);
            }
            break;
            default:
                agentRow.set("REQUEST_COMMAND", 1101);
                jsonObject.put("request_command", 1101);
                break;
        }
        dataObject.addRow(agentRow);
        // Only the exact value "true" selects JSON; an unset parameter or any other value gives
        // XML.
        String isJsonFormatRequest = SyMUtil.getInstance().getSyMParameter("JsonRequests");
        // the request is serialized as JSON or as XML depending on the server parameter
        if (isJsonFormatRequest != null && isJsonFormatRequest.equals("true")) {
            jsonObject.put("agentrequestcommand", Do2JsonConverter.getSerializedJsonString(dataObject));
        } else {
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            Do2XmlConverter.transform(dataObject, bytestream, "AgentRequest", true);
            jsonObject.put("agentrequestcommand", bytestream.toString("UTF-8"));
        }
        return jsonObject;
    }
    
    
    /**
     * Expects "resource_id" and "group_id" each as a Long or an ArrayList of Longs, and "command"
     * as a string. Any exception is logged and ends the run; resources already notified stay
     * notified.
     */
    public void sendNotifications(Properties prop){
        try{
            Object resource = prop.get("resource_id");
            Object group = prop.get("group_id");
            List resourceList = new ArrayList();
            List macResourceList = new ArrayList();
            List groupList = new ArrayList();
            if(resource != null){
                if(resource instanceof Long){
                    Object osplatform =  DBUtil.getValueFromDB("Computer", "RESOURCE_ID", resource, "OS_PLATFORM");
                    // OS platform 2 is handled by the mac agent
                    if(osplatform != null && (int)osplatform == 2){
                        macResourceList.add((long)resource);
                    }
                    else{
                        resourceList.add((long)resource);
                    }
                }
                else{
                    // The caller's list is used as is, so the removeAll below also strips the mac
                    // resources from the list held in prop.
                    resourceList = (ArrayList)resource;
                    // One query finds which listed resources are mac ones. Removing them keeps
                    // each resource in exactly one of the two lists.
                    Criteria macOSCri = (new Criteria(Column.getColumn("Computer", "RESOURCE_ID"),resourceList.toArray(), 8)).and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),2, 0));
                    DataObject dO = DataAccess.get("Computer",macOSCri);
                    Iterator itr = dO.getRows("Computer");
                    macResourceList = DBUtil.getColumnValuesAsList(itr,"RESOURCE_ID");
                    resourceList.removeAll(macResourceList);
                }
            }
            if(group != null){
                if(group instanceof Long){
                    groupList.add((long)group);
                }
                else{
                    groupList = (ArrayList)group;
                }
            }
            
            // Groups are expanded when at least one is given. The type of the first group decides
            // whether the members of all the given groups are read.
            if(groupList.size() >= 1){
                    int type = (int)DBUtil.getValueFromDB("Resource", "RESOURCE_ID", groupList.get(0), "RESOURCE_TYPE");
                        // custom groups: notify their members
                        if (type == 101) {
                            SelectQuery groupmem = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
                            groupmem.addJoin(new Join("CustomGroupMemberRel", "Computer", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                            groupmem.addSelectColumn(new Column("CustomGroupMemberRel", "*"));
                            groupmem.addSelectColumn(new Column("Computer", "RESOURCE_ID"));
                            groupmem.addSelectColumn(new Column("Computer", "OS_PLATFORM"));
                            groupmem.setCriteria(new Criteria(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), CustomGroupUtil.getAllMappedCGIds(groupList).toArray(), 8));
                            DataObject dataObject = DataAccess.get(groupmem);
                            if (!dataObject.isEmpty()) {
                                Iterator iterator = dataObject.getRows("CustomGroupMemberRel");
                                while (iterator.hasNext()) {
                                    Row members = (Row) iterator.next();
                                    int platformType = (int) dataObject.getRow("Computer",new Criteria(new Column("Computer", "RESOURCE_ID"), members.get("MEMBER_RESOURCE_ID"), 0)).get("OS_PLATFORM");
                                    if (platformType == 2) {
                                        // Members are appended without a duplicate check, so one
                                        // also given in "resource_id" is notified twice.
                                        macResourceList.add((Long) members.get("MEMBER_RESOURCE_ID"));
                                    } else {
                                        resourceList.add((Long) members.get("MEMBER_RESOURCE_ID"));
                                    }
                                }
                            }
                        }
            }
            
            
            // Built once and reused for every non-mac resource.
            JSONObject agentRequestBuffer = getNotificationMesaage(prop.getProperty("command"));
            for(int i=0;i<resourceList.size();i++){
                if (agentRequestBuffer != null) {
                    Long resourceID = (Long) resourceList.get(i);
                    NSResponse nsresponse = DCApiFactoryProvider.getNotificationServiceAPI().sendRequest(resourceID, agentRequestBuffer.toString(),
                            agentRequestBuffer.getJSONArray("agentrequestcommand").getJSONObject(0).getInt("request_command"), "AGENT");
                    // Response status 0 counts as delivered. Only commands containing "scan"
                    // update the inventory status: "In Progress" on delivery, "Agent Down"
                    // otherwise.
                    if(nsresponse.getResponseStatus(resourceID) == 0){
                        if(((String)prop.get("command")).contains("scan")){
                            BMPInvDataPopulator.getInstance().updateInvStatus(resourceID, 6, "In Progress");
                        }
                    }else{
                        if(((String)prop.get("command")).contains("scan")){
                            BMPInvDataPopulator.getInstance().updateInvStatus(resourceID, 6, "Agent Down");
                        }
                    }
                }
            }
            // Built even when there are no mac resources. It is sent as the serialized string with
            // the top-level request code.
            JSONObject macAgentRequestBuffer = getNotificationMesaageForMAC(prop.getProperty("command"));
            for(int i=0;i<macResourceList.size();i++){
                if (macAgentRequestBuffer != null) {
                    Long resourceID = (Long) macResourceList.get(i);
                    NSResponse nsresponse = DCApiFactoryProvider.getNotificationServiceAPI().sendRequest(resourceID, macAgentRequestBuffer.getString("agentrequestcommand"),
                            macAgentRequestBuffer.getInt("request_command"), "AGENT");
                    if(nsresponse.getResponseStatus(resourceID) == 0){
                        if(((String)prop.get("command")).contains("scan")){
                            BMPInvDataPopulator.getInstance().updateInvStatus(resourceID, 6, "In Progress");
                        }
                    }else{
                        if(((String)prop.get("command")).contains("scan")){
                            BMPInvDataPopulator.getInstance().updateInvStatus(resourceID, 6, "Agent Down");
                        }
                    }
                }
            }
            
        }
        catch(Exception ex){
            Logger.getLogger("BMPServiceLogger").log(Level.SEVERE, "Exception in Notification Handler -- " + ex.getMessage(), ex);
        }
    }
    
    
    /**
     * Does not send directly. It stamps prop with the current time and hands it to
     * NotificationScheduleHandler, which runs asynchronously in "bspPool". prop is modified in
     * place.
     */
    public void sendNotification(Properties prop){
        HashMap taskInfoMap = new HashMap();
        prop.put("time", System.currentTimeMillis());
        taskInfoMap.put("taskName", "NotificationThrottleTask");
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        taskInfoMap.put("poolName", "bspPool");
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.bmp.server.agent.notificationserver.NotificationScheduleHandler", taskInfoMap, prop, "bspPool");
    }
}
