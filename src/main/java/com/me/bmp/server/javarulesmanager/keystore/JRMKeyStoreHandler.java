package com.me.bmp.server.javarulesmanager.keystore;

import com.adventnet.persistence.DataAccessException;
import com.me.bmp.server.keystore.KeyStoreHandler;

import org.json.JSONObject;

/**
 * The key store the deployment rule set jar is signed with. KeyStoreHandler keeps it under the
 * server home and creates it, with the certificate copy for the agents, when either is missing.
 */
public class JRMKeyStoreHandler {

    public static String getKeyStoreLocation() {
        KeyStoreHandler.getInstance().generateKeyStoreForServerCertificate(new JSONObject());
        return KeyStoreHandler.getKeyStoreLocation();
    }

    public static String getKeyPass() throws DataAccessException {
        return KeyStoreHandler.getKeyPass();
    }
}
