// Stands in for the host's view model: a view's name and its definition from the add-on's views file.
package com.adventnet.client.view.web;

import org.json.JSONObject;

public class ViewModel {

    private final String viewName;
    private final JSONObject configuration;

    public ViewModel(String viewName, JSONObject configuration) {
        this.viewName = viewName;
        this.configuration = configuration;
    }

    public String getViewName() {
        return viewName;
    }

    /** The view's definition: controller, table, joins, columns (with their transformers), sort, or sql. */
    public JSONObject getViewConfiguration() {
        return configuration;
    }
}
