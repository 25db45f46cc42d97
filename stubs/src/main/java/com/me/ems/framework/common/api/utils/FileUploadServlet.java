// Stands in for the host's file upload API: stores the body of a POST under server.home and records it in
// EMSFileDetails for the current customer and the module (parameter "module", else BrowserManager); answers the
// new {"file_id": .., "file_name": ..}. The file's name is the parameter "file_name" (else "upload").
package com.me.ems.framework.common.api.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class FileUploadServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger("FileUploadLogger");

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The body is read before any parameter, so that a form content type does not consume it.
        byte[] body = request.getInputStream().readAllBytes();
        String module = request.getParameter("module") == null ? "BrowserManager" : request.getParameter("module");
        String fileName = request.getParameter("file_name") == null ? "upload" : new File(request.getParameter("file_name")).getName();
        if (fileName.isEmpty() || fileName.equals("..")) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid file name");
            return;
        }
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        File dir = new File(System.getProperty("server.home"), "uploads" + File.separator + customerId + File.separator + UUID.randomUUID());
        dir.mkdirs();
        File file = new File(dir, fileName);
        Files.write(file.toPath(), body);
        try {
            Row row = new Row("EMSFileDetails");
            row.set("CUSTOMER_ID", customerId);
            row.set("MODULE", module);
            row.set("FILE_NAME", fileName);
            row.set("FILE_PATH", file.getAbsolutePath());
            DataObject dobj = DataAccess.constructDataObject();
            dobj.addRow(row);
            DataAccess.add(dobj);
            response.setContentType("application/json");
            response.getWriter().write(new JSONObject().put("file_id", row.get("FILE_ID")).put("file_name", fileName).toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot record the upload " + file, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
