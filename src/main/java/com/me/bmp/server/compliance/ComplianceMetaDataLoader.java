package com.me.bmp.server.compliance;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds the check descriptors of the compliance rules, keyed by rule name, as
 * ComplianceDataPopulator evaluates them. They are read once from
 * conf/BrowserManager/compliance/compliance-rules-metadata.json under the server home.
 */
public class ComplianceMetaDataLoader {

    private static ComplianceMetaDataLoader complianceMetaDataLoader = null;
    public JSONObject metadataJSON = new JSONObject();

    private ComplianceMetaDataLoader() {
        String fileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "BrowserManager" + File.separator + "compliance" + File.separator + "compliance-rules-metadata.json";
        try (InputStream in = ApiFactoryProvider.getFileAccessAPI().readFile(fileName)) {
            metadataJSON = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // Without descriptors every rule stays yet to check.
            Logger.getLogger("ComplianceEngineLogger").log(Level.SEVERE, "Compliance rules metadata could not be read from " + fileName, ex);
        }
    }

    public static synchronized ComplianceMetaDataLoader getInstance() {
        if (complianceMetaDataLoader == null) {
            complianceMetaDataLoader = new ComplianceMetaDataLoader();
        }
        return complianceMetaDataLoader;
    }
}
