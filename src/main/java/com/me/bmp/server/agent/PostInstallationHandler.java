package com.me.bmp.server.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.command.BMPCommandRepository;
import com.me.bmp.server.command.BMPInvCommandHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks post-installation state for each managed resource in ManagedResourceBsp and queues the
 * follow-up work for it.
 */
public class PostInstallationHandler {
	
	private static PostInstallationHandler postInstaller = null;
	/**
	 * Created on the first call; every later call returns the same instance.
	 */
	public static PostInstallationHandler getInstance(){
		if (postInstaller == null) {
			postInstaller = new PostInstallationHandler();
		}
		return postInstaller;
	}
	
	/**
	 * The command has to exist before it can be assigned, so it is added first. The same
	 * single-resource list then drives an inventory scan.
	 */
	public void addPostInstallationCommand(Long resourceId) {
		List resourceListtmp = new ArrayList();
		resourceListtmp.add(resourceId);
		Long commandID = BMPCommandRepository.getInstance().addCommand("DoFiledownload");
	    BMPCommandRepository.getInstance().assignCommandToDevices(commandID, resourceListtmp);
	    BMPInvCommandHandler.getInstance().scanDevice(resourceListtmp);
	}

	/**
	 * Returns true on first contact, when there is no row yet, and when the stored status is 22.
	 * Any other status gives false.
	 */
	public boolean checkPostInstallation(Long resourceId) throws DataAccessException {
		SelectQuery sq=new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
		sq.addSelectColumn(new Column("ManagedResourceBsp","MANAGED_RESOURCE_ID"));
		sq.addSelectColumn(new Column("ManagedResourceBsp","INSTALLATION_STATUS"));
		Criteria cr= new Criteria(new Column("ManagedResourceBsp","MANAGED_RESOURCE_ID"),resourceId,0);
		sq.setCriteria(cr);
		boolean postInstallationNeeded = false;
		DataObject mangedDO = DataAccess.get(sq);
		if (mangedDO.isEmpty()) {
			// first contact: register the resource and request post installation
			Row managedResource = new Row("ManagedResourceBsp");
			managedResource.set("MANAGED_RESOURCE_ID",resourceId);
			// A new resource starts at status 21 with no component version, and the caller is told
			// at once that post installation is needed.
			managedResource.set("INSTALLATION_STATUS",21);
			managedResource.set("COMPONENT_VERSION","--");
			mangedDO.addRow(managedResource);
			DataAccess.add(mangedDO);
			postInstallationNeeded = true;
		} else {
			Row managedResourceRow = mangedDO.getRow("ManagedResourceBsp");
			if (managedResourceRow != null) {
				Integer status = (Integer) managedResourceRow.get("INSTALLATION_STATUS");
				// The Integer is unboxed here, so a null status throws NullPointerException.
				if (status == 22) {
					postInstallationNeeded = true;
				} 
			} 
         } 
    return postInstallationNeeded;
	}
		
}
