// Stands in for the host's chart entry: one slice or bar of a dashboard chart.
package com.me.devicemanagement.framework.webclient.graphs;

import org.json.JSONObject;

public class GraphEntry {

    private String name;
    private String label;
    private Long value;
    private String color;
    private String actionLink;

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setActionLink(String actionLink) {
        this.actionLink = actionLink;
    }

    /** The entry as the dashboard draws it. */
    public JSONObject toJSON() {
        return new JSONObject().put("name", name).put("label", label).put("value", value).put("color", color).put("action_link", actionLink);
    }
}
