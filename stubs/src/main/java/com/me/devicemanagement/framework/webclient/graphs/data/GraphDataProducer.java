// Stands in for the host's chart data producer: an add-on's producer gives the values of its dashboard charts.
package com.me.devicemanagement.framework.webclient.graphs.data;

import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.smp.common.dashboard.SMPGraphUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;

public abstract class GraphDataProducer {

    /** The chart's values by name; null when the producer has none for the chart. */
    public abstract HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap);

    /** The chart's entries, one per value of getGraphValues, coloured in turn; null when there are no values. */
    public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameterMap) throws Exception {
        HashMap<String, Long> values = getGraphValues(graphName, parameterMap);
        if (values == null || values.isEmpty()) {
            return null;
        }
        LinkedList<GraphEntry> entries = new LinkedList<>();
        for (Map.Entry<String, Long> e : values.entrySet()) {
            GraphEntry entry = new GraphEntry();
            entry.setName(e.getKey());
            entry.setLabel(e.getKey());
            entry.setValue(e.getValue());
            entry.setColor(SMPGraphUtil.getInstance().getColorFromColorMap(entries.size()));
            entries.add(entry);
        }
        return entries;
    }

    /** The data of a dial chart; a producer without dial charts has none. */
    public JSONArray getGraphDataForDialMap(String graphName, HashMap parameterMap) throws Exception {
        return new JSONArray();
    }
}
