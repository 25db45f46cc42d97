// Stands in for the host's agent meta-data helpers: where client data lives under the server home, and data
// objects written as XML files for agents.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.logging.Logger;

public class DCMetaDataUtil {

    protected static final Logger LOGGER = Logger.getLogger("MetaDataLogger");
    protected static Logger logger = LOGGER;
    private static DCMetaDataUtil instance;

    public static DCMetaDataUtil getInstance() {
        if (instance == null) {
            instance = new DCMetaDataUtil();
        }
        return instance;
    }

    public String getClientDataParentDir() {
        return System.getProperty("server.home") + File.separator + "webapps" + File.separator + "DesktopCentral";
    }

    public String getClientDataDir(Long customerId) {
        return getClientDataParentDir() + File.separator + "client-data" + File.separator + customerId;
    }

    public String getClientDataDir() {
        return getClientDataDir(CustomerInfoUtil.getInstance().getCustomerId());
    }

    public void generateXML(DataObject data, String fileName) throws SyMException {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            String root = new File(fileName).getName().replaceFirst("\\.xml$", "");
            Do2XmlConverter.transform(data, os, root, true);
            ApiFactoryProvider.getFileAccessAPI().writeFile(fileName, os.toByteArray());
        } catch (Exception e) {
            throw new SyMException(1002, e.getMessage(), e);
        }
    }
}
