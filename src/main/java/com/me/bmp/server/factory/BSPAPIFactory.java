/*
 * Declares what an implementation supplies: role handling, integration properties, add-on status
 * notification, an input stream from preprocessCRX for an extension, and the extension repository
 * path.
 */
package com.me.bmp.server.factory;

import java.io.InputStream;
import java.util.Properties;

public interface BSPAPIFactory {
	
	public void handleRoles();
	
	public Properties getIntegrationDetails();
	
	public void addonStatusUpdated();
	
    public InputStream preprocessCRX(String extension) throws Exception;
    public String getExtensionRepoPath();
    
    
}
