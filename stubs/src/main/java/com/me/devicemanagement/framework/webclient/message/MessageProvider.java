// Stands in for the host's message provider: a stored message (table MsgContent) as the map the host shows.
package com.me.devicemanagement.framework.webclient.message;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Map;

public class MessageProvider {

    private static MessageProvider instance;

    public static synchronized MessageProvider getInstance() {
        if (instance == null) {
            instance = new MessageProvider();
        }
        return instance;
    }

    /** The message's name, its title in the user's language, and its content key (resolved when shown). */
    public Map getI18NMessageMap(Row msgContentRow) {
        Map map = new HashMap();
        map.put("name", msgContentRow.get("MSG_NAME"));
        map.put("title", I18N.getMsg((String) msgContentRow.get("MSG_TITLE")));
        map.put("content", msgContentRow.get("MSG_CONTENT"));
        return map;
    }
}
