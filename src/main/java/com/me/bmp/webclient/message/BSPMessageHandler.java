/*
 * Adjusts message content before it is shown. Properties pass through unchanged, and each
 * message's localized title and content are read from its row. For the
 * BSP_ADDON_COMPONENT_INSTALLATION_FAILED message, the handler looks up the stored provisioning
 * status of the BrowserSecurity agent and checks the current login's role. It then either fills
 * the {0} placeholder in the title and content or suppresses the message by returning null. All
 * other messages come back as the map read from the row.
 */
package com.me.bmp.webclient.message;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.manageengine.service.MEAgentHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;
import com.me.smp.common.util.UESParamUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONObject;

public class BSPMessageHandler implements MsgHandler {

    @Override
    public Properties modifyMsgProperty(final Properties properties, final Properties messageProperties, final HttpServletRequest request) throws Exception {
        // Returns the same Properties object it was given, so the caller's values are kept as they
        // are.
        return properties;
    }

    @Override
    public Map modifyMessageContent(final Row msgContentRow, final Long userID, final ArrayList<Long> customerID, final MultivaluedMap<String, String> userDefinedAttributes) throws Exception {
        final Map messageMap = MessageProvider.getInstance().getI18NMessageMap(msgContentRow);
        // The agent lookup runs for every message, not only the one that uses it. Without an
        // APPLICATION_AGENT_ID the id is empty, so no provisioning status is found.
        JSONObject modamObj = MEAgentHandler.getInstance().getMeApplicationAgentByName("BrowserSecurity");
        String modamApplicationID = modamObj.optString("APPLICATION_AGENT_ID");

        // MSG_NAME must be non-null, since equalsIgnoreCase is called on it directly.
        final String messageName = (String) msgContentRow.get("MSG_NAME");
        String title = (String) messageMap.get("title");
        String messageValue = (String) messageMap.get("content");
        if (messageName.equalsIgnoreCase("BSP_ADDON_COMPONENT_INSTALLATION_FAILED")) {
            // The parameter name joins a fixed prefix with the agent id, so each agent has its own
            // stored status. A null value means no status is stored and leads to the else branch.
            String modamStatus = UESParamUtil.getUESParameterFromDB("meagent_prov_status_" + modamApplicationID);
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Boolean isEvaulationModaddition = DCCoreUserHandler.isUserInRole(loginID, "BSPSettings_Read");
            // Show the message only when the provisioning status is 412 and the user may read BSP settings
            if (modamStatus != null && modamStatus.equalsIgnoreCase(String.valueOf(412)) && isEvaulationModaddition) {
                title = title.replace("{0}", "BrowserSecurity");
                // The content read from the map is passed to I18N.getMsg as a key, while the title
                // is used as read. The placeholder in the content is replaced only after this
                // lookup.
                messageValue = I18N.getMsg(messageValue, new Object[0]);
                messageMap.put("title", title);
                messageValue = messageValue.replace("{0}", "BrowserSecurity");
                messageMap.put("content", messageValue);
            } else {
                // Returns null rather than the map when the status or role check fails, so callers
                // must handle a null result for this message name.
                return null;
            }
        }
        return messageMap;
    }
}
