// Stands in for the host's message hook: an add-on's handler changes the messages the host shows, or hides them.
package com.me.devicemanagement.framework.webclient.message;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public interface MsgHandler {

    /** The display properties of a message; messageProperties holds the message's stored values. */
    Properties modifyMsgProperty(Properties properties, Properties messageProperties, HttpServletRequest request) throws Exception;

    /** The message's title and content to show, or null to hide the message. */
    Map modifyMessageContent(Row msgContentRow, Long userID, ArrayList<Long> customerID, MultivaluedMap<String, String> userDefinedAttributes) throws Exception;
}
