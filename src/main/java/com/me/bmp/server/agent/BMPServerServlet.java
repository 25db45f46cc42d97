package com.me.bmp.server.agent;

import com.me.bmp.agent.handlers.BMPCommandRequestHandler;
import com.me.bmp.server.config.BMPDeviceRequestServlet;
import com.me.bmp.server.logger.BMPOneLineLogger;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class BMPServerServlet extends BMPDeviceRequestServlet{
    Logger logger = Logger.getLogger("BMPConfigurationLogger");

    
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        super.service(request, response);
    }
    
    /**
     * Reads the command JSON from a request parameter, logs it, and writes the handler's result.
     * Any exception is only logged, so a request that fails before the write gets no result body.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	try {
			JSONObject requestData = new JSONObject(request.getParameter("zoho-inputstream"));
			BMPOneLineLogger.getInstance().addAgentCommandRequestLog(requestData);
			String resultjson = new BMPCommandRequestHandler().processRequest(requestData);
			response.setBufferSize(resultjson.length());
    		response.getWriter().write(resultjson);
    		response.setContentType("application/json");
    		// The result string is parsed again for the response log. If it is not a JSON object,
    		// this throws after the body has already been written.
    		BMPOneLineLogger.getInstance().addAgentCommandResponseLog(new JSONObject(resultjson));
		} catch (JSONException ex) {
			logger.log(Level.SEVERE, "json exception in the command received", ex);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "exception in the command received", ex);
		}
    }
    
}
