// Stands in for the host's view context: the view being served and the request it is served for.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {

    private final ViewModel model;
    private final HttpServletRequest request;

    public ViewContext(ViewModel model, HttpServletRequest request) {
        this.model = model;
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public ViewModel getModel() {
        return model;
    }

    /** The view's name, which is unique among the views. */
    public String getUniqueId() {
        return model.getViewName();
    }
}
