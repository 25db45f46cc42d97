/*
 * Implements the BSPAPIFactory hooks. Integration settings come from the solution server settings,
 * the first add-on enable is recorded once as a tracking timestamp, extension packages are opened
 * through the file access API, and the extension repository sits under the current customer's
 * client data directory. Errors in the settings and tracking hooks are logged and absorbed, so
 * callers continue.
 */
package com.me.bmp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.bmp.server.factory.BSPAPIFactory;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BSPUtilHandler implements BSPAPIFactory{
    
    @Override
    public void handleRoles(){
        
    }   
    
    /**
     * When the settings lookup throws SyMException, the empty Properties created first is returned
     * instead.
     */
    @Override
    public Properties getIntegrationDetails() {
        Properties props = new Properties();
        try {
            props = SolutionUtil.getInstance().getServerSettings("BrowserSecurityPlus");
        } catch (SyMException exception) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, "Exception while getting bsp integration details", exception);
        }
        return props;
    }

    /**
     * Records BSP_ADDON_ENABLE_TIME only when no METrackParams row with that name exists yet, so
     * repeated calls keep the first enable time, stored in milliseconds.
     */
    @Override
    public void addonStatusUpdated() {
        try{
            Column col = Column.getColumn("METrackParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, "BSP_ADDON_ENABLE_TIME", 0);
            DataObject meParamsDO = SyMUtil.getPersistence().get("METrackParams", criteria);
            if (meParamsDO.isEmpty()) {
                METrackerUtil.addOrUpdateMETrackParams("BSP_ADDON_ENABLE_TIME", Long.toString(System.currentTimeMillis()));
            }
        }catch(Exception exp){
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, "Exception while updating bsp enabled metrack data", exp);
        }
    }    

    @Override
    public InputStream preprocessCRX(String source) throws Exception{
        return ApiFactoryProvider.getFileAccessAPI().getInputStream(source);
    }

    @Override
    public String getExtensionRepoPath() {    
        // Appends ManagedExtensions to the current customer's client data directory, joined with
        // the platform file separator.
        return BSPMetaDataUtil.getInstance().getClientDataDir(CustomerInfoUtil.getInstance().getCustomerId()) + File.separator +"ManagedExtensions";
    }
}
