// Stands in for the host's agent message channel: a message an agent POSTs (JSON with RESOURCE_ID and Message)
// is handed to the message handler the add-on registered (agent.message.handler).
package com.me.devicemanagement.onpremise.start;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AgentMessageServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger("HostServer");

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String body = request.getParameter("zoho-inputstream");
            JSONObject message = new JSONObject(body != null ? body : new String(request.getInputStream().readAllBytes(), "UTF-8"));
            Object handler = Class.forName(HostRegistrations.value("agent.message.handler")).getDeclaredConstructor().newInstance();
            Method handle = handler.getClass().getMethod("handleMessage", JSONObject.class);
            handle.invoke(handler, message);
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Agent message failed", e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }
}
