/*
 * Keeps one lazily created shared instance and a static list of DataChangeListener objects. Each
 * invoke method calls every registered listener in registration order, passing either the JSON
 * data or a resource id.
 */
package com.me.bmp.server.inv.datachangelistener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InventorySummaryHandler {

    private static InventorySummaryHandler summaryhandler = null;

    /**
     * The list is static, so listeners are shared by all instances; duplicates are kept and called
     * once per registration.
     */
    private static List<DataChangeListener> summaryListenerList = new ArrayList<DataChangeListener>();

    public static InventorySummaryHandler getInstance() {
        if (summaryhandler == null) {
            summaryhandler = new InventorySummaryHandler();
        }

        return summaryhandler;
    }

    public void addSummaryListener(DataChangeListener summaryListener) {
        summaryListenerList.add(summaryListener);
    }

    public void invokeSummaryUpdate(JSONObject jsonObject) {
        // An exception from one listener propagates and stops the later listeners from being
        // called.
        for (DataChangeListener listener : summaryListenerList) {
            listener.processData(jsonObject);
        }
    }
    
    public void invokeResourceSummaryUpdate(Long resourceID) {
        for (DataChangeListener listener : summaryListenerList) {
            listener.processResourceSpecificData(resourceID);
        }
    }

}
