/*
 * Manages the keystore and certificate file the server hands to clients. getInstance builds the
 * shared instance, and its constructor fills the static paths, so it must run before
 * getKeyStoreLocation or generateKeyStoreForServerCertificate read them. Generation takes its
 * password from getKeyPass, which reads the stored password from the KeyStorePassword table or
 * creates one there. It then copies a certificate into the client data directory, by default a
 * root certificate located through getServerRootFilePath.
 */
package com.me.bmp.server.keystore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.util.BSPMetaDataUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.compliance.fips.EMSFIPSUtils;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.webclient.admin.certificate.CertificateUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class KeyStoreHandler {

    /**
     * These three paths stay null until the constructor runs, and each new instance overwrites
     * them.
     */
    private static String keyStoreLocation=null;
    private static String keyStoreFile = null;
    private static String certificateLocation = null;
    public static final String KEY_STORE_NAME = "certifcate_Keystore.jks";
    public static final String CERT_NAME = "certificate_file.crt";
    public static final String KEY_STORE_ALIAS="JavaRulesManagerCert";
    private static KeyStoreHandler keyStoreHandler = null;
    /**
     * Computed once at class load; joined with certificateLocation to give the certificate's
     * destination, e.g. <clientDataParentDir>/client-data/certificate_file.crt.
     */
    public static String baseDir = BSPMetaDataUtil.getInstance().getClientDataParentDir() + File.separator;   

    public KeyStoreHandler() {
        // With server.home set to /srv, keyStoreFile becomes
        // /srv/conf/BrowserManager/certifcate_Keystore.jks.
        keyStoreLocation =System.getProperty("server.home")+File.separator+"conf"+File.separator+"BrowserManager";
        keyStoreFile = keyStoreLocation + File.separator + KEY_STORE_NAME;
        certificateLocation = "client-data" + File.separator + CERT_NAME;
    }
       
    
    /**
     * Creates the instance on the first call only; later calls return it without recomputing the
     * paths.
     */
    public static KeyStoreHandler getInstance() {

        if (keyStoreHandler == null) {
            keyStoreHandler = new KeyStoreHandler();
        }
        return keyStoreHandler;
    }
    
     public static String getKeyStoreLocation() {
        return keyStoreFile;
    }

    /**
     * Returns the password in the first KeyStorePassword row; when there is none, stores a random
     * UUID string as a new row and returns it, so later calls reuse it.
     */
    public static String getKeyPass() throws DataAccessException {
        String key_store_pass = null;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("KeyStorePassword"));
        sq.addSelectColumn(new Column(null, "*"));
        DataObject ksDO = DataAccess.get(sq);
        if (ksDO == null || ksDO.isEmpty()) {
        	key_store_pass=UUID.randomUUID()+"";
            Row ksPassRow = new Row("KeyStorePassword");
            ksPassRow.set("KEY_STORE_PASSWORD", key_store_pass);
            ksDO.addRow(ksPassRow);
            DataAccess.update(ksDO);
        } else {
            Row ksPassRow = ksDO.getFirstRow("KeyStorePassword");
            key_store_pass = (String) ksPassRow.get("KEY_STORE_PASSWORD");
        }
        return key_store_pass;
    }

//    Search tags: server certificate usage
    public void generateKeyStoreForServerCertificate(JSONObject details) {
        try {
            // A FIPS rebuild happens only once: after FIPS mode is first seen the parameter is
            // stored, so later runs find it non-null and skip this block.
            boolean generate = false;
        	String generateFips = BSPUtil.getBSPParameter("FIPS");
        	if(generateFips == null){
        	    Boolean isFipsEnabled = EMSFIPSUtils.isFIPSModeEnabled();
        		if(isFipsEnabled){
        			generate = true;
        			BSPUtil.getInstance();
					BSPUtil.addOrUpdateBSPParameter("FIPS", Boolean.TRUE.toString());  //NO I18N
        		}
        	}
            // Also rebuilds when the keystore or the copied certificate is missing; otherwise both
            // files are left as they are.
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(keyStoreFile) || !ApiFactoryProvider.getFileAccessAPI().isFileExists(baseDir + certificateLocation) || generate) {              
                CertificateUtil.getInstance().generateServerKeystoreFile(getKeyStoreLocation(),KEY_STORE_ALIAS,getKeyPass());                
                // The default path is always computed, because Java evaluates the argument before
                // optString runs.
                ApiFactoryProvider.getFileAccessAPI().copyFile(details.optString("cert_file_path", this.getServerRootFilePath("DMRootCA.crt")), baseDir + certificateLocation);
            }
        } catch (Exception ex) {
            Logger.getLogger("BMPServiceLogger").log(Level.SEVERE, ex.getMessage()); 
        }
    }

    /**
     * Reads webserver.name from conf/websettings.conf and returns
     * server.home/<webserver.name>/conf/<fileName>, or null when the settings file cannot be read.
     */
    public String getServerRootFilePath(String fileName){
        String serverHome = System.getProperty("server.home");
        String webSettingsFile = serverHome+File.separator+"conf"+File.separator+"websettings.conf";
        FileReader reader=null;
        try {
            reader = new FileReader(webSettingsFile);
            Properties p = new Properties();
            p.load(reader);
            String webServerName = p.getProperty("webserver.name");
            String path = serverHome+File.separator+webServerName+File.separator+"conf"+File.separator+fileName;
            return path;
        } catch (IOException ex) {
            Logger jsLogger = Logger.getLogger("BMPServiceLogger");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    // nothing to do if the settings file cannot be closed
                }
            }
        }
        return null;
    }
}
