/*
 * Hooks the browser manager module into the server's service lifecycle. On create it registers its
 * Jersey REST controllers and loads API error definitions from an XML file under the server home.
 * On start it registers an inventory summary listener and a custom group listener, and seeds the
 * history retention parameter that the cleanup task reads. The asynchronous start, destroy and
 * stop hooks do nothing.
 */
package com.me.bmp.server.service;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.me.bmp.server.api.jersey.BMPProvider;
import com.me.bmp.server.api.jersey.BSPJerseyControllers;
import com.me.bmp.server.config.BMPProfileDistributionCGMemberListener;
import com.me.bmp.server.inv.datachangelistener.InventoryDataChangeListener;
import com.me.bmp.server.inv.datachangelistener.InventorySummaryHandler;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIErrorUtil;
import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.io.File;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BrowserManagerService extends AbstractServiceImpl{

    protected static Logger logger = Logger.getLogger("BMPServiceLogger");
    /**
     * Called on server start. All one-time server start up tasks needs to be
     * initialized here.
     */
    @Override
    public void synchronousCreate(DataObject dobj) {
        logger.log(Level.INFO, "_____________________________________________________________________________________________");
        logger.log(Level.INFO, "-----------------------------Creating BrowserManager Service...------------------------------");
        logger.log(Level.INFO, "_____________________________________________________________________________________________");
        // The path is built from the server.home system property; if that property is unset, the
        // concatenation yields a path starting with the text null.
        File file = new File((System.getProperty("server.home") + File.separator + "conf" + File.separator + "BrowserManager" + File.separator + "api" + File.separator + "bsp-op-api-error-constants.xml"));
        registerJerseyControllers();
        APIErrorUtil.parseAndAddErrorsFromXML(file);
    }
    
    /**
     * Called on server start. If a service need to register any listener which
     * listens to DB related events then it should be registered here.
     *
     */
    @Override
    public void synchronousStart() throws Exception {
        logger.log(Level.INFO, "Starting BrowserManager "+ "Service..."); 
        registerInvDataLister();
        registerCGMemberListener();
        // Seeds 30 days only when the parameter is absent, matching the cleanup task's own
        // default, so an existing value is kept across restarts.
        if (SyMUtil.getSyMParameter("bsp_history_deletion_period") == null) {
            SyMUtil.updateSyMParameter("bsp_history_deletion_period", "30");
        }
    }
    
    private void registerInvDataLister(){
        InventoryDataChangeListener listener = new InventoryDataChangeListener();
        InventorySummaryHandler.getInstance().addSummaryListener(listener);
    }
    
    private void registerCGMemberListener() {
        BMPProfileDistributionCGMemberListener groupListener = new BMPProfileDistributionCGMemberListener();
        CustomGroupUtil.addCustomGroupListener(groupListener);
    }
    
    /**
     * Any API specific Jersey controllers that needs to be registered to expose Rest API should be added here.
     */
    private void registerJerseyControllers() {
        // Registers a supplier method reference under the BMPAPI provider key rather than the
        // controller list itself.
        JerseyControllerLoader.getInstance().addControllerClasses(BMPProvider.BMPAPI, new Supplier[]{BSPJerseyControllers::bspJerseyControllers});
    }

    /**
     * Empty bodies: all start work happens in the synchronous hooks, and stop and destroy release
     * nothing.
     */
    @Override
    public void asynchronousStart() throws Exception {
    }
    
    @Override
    public void synchronousDestroy() {
    }
    
    @Override
    public void synchronousStop() {
    }
}
