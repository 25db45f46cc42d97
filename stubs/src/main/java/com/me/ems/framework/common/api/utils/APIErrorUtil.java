// Stands in for the host's API error registry: error codes with their HTTP status and message, the host's own and
// those an add-on loads from its error XML (<errors><error code=".." status=".." message=".."/></errors>).
package com.me.ems.framework.common.api.utils;

import java.io.File;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class APIErrorUtil {

    private static final Logger LOGGER = Logger.getLogger("APILogger");
    private static final Map<String, Object[]> ERRORS = new ConcurrentHashMap<>();

    static {
        register("GENERIC0005", 500, "Internal server error");
        register("IAM0003", 404, "The requested resource is not found");
        register("IAM0007", 400, "Invalid input: {0}");
        register("IAM0017", 400, "Invalid JSON input");
        register("CUSTOM_FIELD0002", 400, "Invalid value for {0}");
        register("FILE0001", 404, "File not found");
    }

    public static void register(String code, int status, String message) {
        ERRORS.put(code, new Object[] { status, message });
    }

    public static void parseAndAddErrorsFromXML(File file) {
        if (file == null || !file.exists()) {
            LOGGER.log(Level.WARNING, "No API error file at {0}", file);
            return;
        }
        try {
            NodeList errors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("error");
            for (int i = 0; i < errors.getLength(); i++) {
                Element e = (Element) errors.item(i);
                register(e.getAttribute("code"), Integer.parseInt(e.getAttribute("status")), e.getAttribute("message"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read API errors from " + file, e);
        }
    }

    /** The HTTP status of the code; 0 for a code no error file registered. */
    public static int getHttpStatus(String code) {
        Object[] e = ERRORS.get(code);
        return e == null ? 0 : (Integer) e[0];
    }

    public static String getMessage(String code, Object[] args) {
        Object[] e = ERRORS.get(code);
        if (e == null) {
            return code;
        }
        return args == null || args.length == 0 ? (String) e[1] : MessageFormat.format((String) e[1], args);
    }
}
