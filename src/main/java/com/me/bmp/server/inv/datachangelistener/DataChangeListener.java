/*
 * Listener contract: processData takes JSON change data, processResourceSpecificData one resource
 * id.
 */
package com.me.bmp.server.inv.datachangelistener;

import org.json.JSONObject;

public interface DataChangeListener {

    public void processData(JSONObject jsonObject);

    public void processResourceSpecificData(Long resourceID);

}
