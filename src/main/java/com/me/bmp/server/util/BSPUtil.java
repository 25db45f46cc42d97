/*
 * Shared server helpers that parse ID lists from request JSON, read and write name/value
 * parameters in the BspParams and BSPParamsToCustRel tables, report the logged-in user's session
 * details and check that device, profile and group IDs belong to the current customer. Global
 * parameters are read through a map cache keyed by parameter name. On a miss the BspParams table
 * is read and the cache is refilled, while writes go to the table first and then to the cache.
 * Per-customer parameters bypass the cache entirely. Most database helpers log and swallow
 * failures, so callers see null or no change instead of an exception. The validate methods instead
 * compare a row count against the list size and throw API errors.
 */
package com.me.bmp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DBUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.cache.MapCacheInterface;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.catalina.authenticator.Constants;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BSPUtil extends SyMUtil
{
    /**
     * Shared by the static and instance methods, so parameter, cleanup and lookup messages all
     * land in one log.
     */
    private static Logger logger = Logger.getLogger("BMPConfigurationLogger");
    /**
     * Created lazily by getInstance on its first call, and the same object is returned afterwards.
     */
    private static BSPUtil bspUtil = null;
    /**
     * Per-instance helper that getBSPFilePath uses to turn a stored file id into a path.
     */
    private FileAccess fileAccess =  new FileAccess();
    
    public static BSPUtil getInstance()
    {
        if (bspUtil == null)
        {
            bspUtil = new BSPUtil();
        }
        return bspUtil;
    }
    
    /**
     * Collects the values under GROUP_IDS into a set, so duplicates collapse, and a missing key
     * yields an empty set rather than an error. A JSON access failure becomes a SyMException with
     * code 400. A non-numeric element raises NumberFormatException, which is not a JSONException
     * and so is not caught here.
     */
    public HashSet<Long> parseGroupsFromJSON(JSONObject requestJSON) throws SyMException
    {
        try
        {
            HashSet<Long> groupList = new HashSet<Long>();
            
            if(requestJSON.has("GROUP_IDS"))
            {
                JSONArray groupArray = requestJSON.getJSONArray("GROUP_IDS");
                for (int i = 0; i < groupArray.length(); i++) 
                {
                    // Each element is stringified and then parsed, so both 7 and "7" become 7L;
                    // for example ["7", 7, 9] yields {7, 9}.
                    groupList.add(Long.valueOf(groupArray.get(i).toString()));
                }
            }
            return groupList;
        }
        catch(JSONException ex)
        {
            throw new SyMException(400, null, null);
        }
    }
    
    
    /**
     * Writes contactTime into LAST_ACCESS_TIME of the ManagedResourceBsp row matching resourceId.
     * A null resourceId skips the update entirely, and any database failure is logged as a warning
     * rather than thrown, so callers cannot tell whether the row changed.
     */
    public static void addOrupdateAgentLastContact(Long resourceId, Long contactTime, String contactType, String loggedOnUsers, Long lastBootUpTime, String activeLoggedOnUsers)
    {
        if (resourceId != null)
        {
            try
            {
                UpdateQuery updateQuery = new UpdateQueryImpl("ManagedResourceBsp");
                updateQuery.setUpdateColumn("LAST_ACCESS_TIME", contactTime);
                updateQuery.setCriteria(new Criteria(Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), resourceId, 0));
                DataAccess.update(updateQuery);
            }
            catch(Exception ex)
            {
                Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Caught Exception while updating Agent Last Contact details in DB for resourceId: " + resourceId, ex);
            }
        }
    }
    /**
     * Works like parseGroupsFromJSON but reads DEVICE_IDS, with two differences. JSON errors
     * propagate to the caller. An absent key or an empty array is treated as an error
     * (SyMException 404) instead of returning an empty set.
     */
    public HashSet<Long> parseDevicesFromJSON(JSONObject requestJSON) throws SyMException, JSONException
    {
        List<Long> resourceList = new ArrayList<>();
        if (requestJSON.has("DEVICE_IDS"))
        {
            JSONArray deviceIDArray = requestJSON.getJSONArray("DEVICE_IDS");
            resourceList = new ArrayList<>();
            for (int i = 0; i < deviceIDArray.length(); i++)
            {
                resourceList.add(Long.valueOf(deviceIDArray.get(i).toString()));
            }
        }
        // The emptiness check runs on the list before duplicates are removed; for example [3, 3]
        // passes the check and returns {3}.
        if (resourceList.isEmpty())
        {
            throw new SyMException(404, "Device not found", null);
        }
        return new HashSet<>(resourceList);
    }
    
    /**
     * Upserts one per-customer parameter. It fetches rows matching both name and customer, updates
     * PARAM_VALUE on the first row if one exists, and otherwise adds a new row with all three
     * columns. Unlike addOrUpdateBSPParameter it touches no cache, so getBSPParamsToCustRelFromDB
     * reads the table directly. Failures are logged and swallowed.
     */
    public static void addOrUpadteBSPParamsToCustRel(String paramName, String paramValue, Long customerId) {
        try{
            Criteria criteria = new Criteria(Column.getColumn("BSPParamsToCustRel", "PARAM_NAME"), paramName, 0, false).and(Column.getColumn("BSPParamsToCustRel", "CUSTOMER_ID"), customerId, 0);
            DataObject bspParamsDO=DataAccess.get("BSPParamsToCustRel", criteria);
            Row bspParamRow= bspParamsDO.getRow("BSPParamsToCustRel");
            if(bspParamRow==null){
                bspParamRow= new Row("BSPParamsToCustRel");
                bspParamRow.set("PARAM_NAME", paramName);
                bspParamRow.set("PARAM_VALUE", paramValue);
                bspParamRow.set("CUSTOMER_ID",customerId);
                bspParamsDO.addRow(bspParamRow);
                logger.log(Level.FINER, "BSP Parameter to customer rel added in DB:- param name: {0}  param value: {1}", new Object[]{paramName, paramValue});
            }else{
                bspParamRow.set("PARAM_VALUE", paramValue);
                bspParamsDO.updateRow(bspParamRow);
                logger.log(Level.FINER, "BSP Parameter to customer rel updated in DB:- param name: {0}  param value: {1}", new Object[]{paramName, paramValue});
            }
            // One update call persists either the added row or the modified row, depending on
            // which branch ran.
            DataAccess.update(bspParamsDO);
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception while updating bspparamtocustrel:"+paramName+" in DB." , e);
        }
    }
    
    /**
     * Deletes the rows matching name and customer, and failures are only logged. No cache entry is
     * evicted because this class does not keep per-customer values in the parameter cache.
     */
    public static void removeBSPParamsToCustRel(String paramKey, Long customerId){
        try{
            DataAccess.delete("BSPParamsToCustRel",new Criteria(Column.getColumn("BSPParamsToCustRel", "PARAM_NAME"), paramKey, 0).and(new Criteria(Column.getColumn("BSPParamsToCustRel", "CUSTOMER_ID"), customerId, 0)));
        }
        catch(Exception e){
            logger.log(Level.WARNING, "Caught Exception while removing BSP Parameter:"+paramKey, e);
        }
    }
    
    /**
     * Closes the DataSet before the Connection it was read from. Each close is attempted on its
     * own, null arguments are skipped and close errors are only logged, so this can be called from
     * a finally block without throwing.
     */
    public void closeDataSetAndConnection(DataSet ds, Connection conn)
    {
        if (ds != null)
        {
            try
            {
                ds.close();
            }
            catch (SQLException ex)
            {
                logger.log(Level.WARNING, " **** Exception while closing DataSet **** ", ex);
            }
        }
        if (conn != null)
        {
            try
            {
                conn.close();
            }
            catch (SQLException ex)
            {
                logger.log(Level.WARNING, " **** Exception while closing Connection **** ", ex);
            }
        }
    }
    
    /**
     * Returns a raw map with UserId, UserName and DomainName for the current login id. If that id
     * lookup throws or returns null, the map is empty, so callers must expect the keys to be
     * missing.
     */
    public HashMap getCurrentlyLoggenOnUserInfo()
    {
        HashMap hash = new HashMap();
        Long currentlyLoggedInUserLoginId = null;
        try
        {
            currentlyLoggedInUserLoginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        }
        catch(Exception ex)
        {
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE,null,ex);
        }
        if (currentlyLoggedInUserLoginId != null)
        {
            String sUserName = DMUserHandler.getDCUser(currentlyLoggedInUserLoginId);
            String sDomainName = DMUserHandler.getDCUserDomain(currentlyLoggedInUserLoginId);
            hash.put("UserId", currentlyLoggedInUserLoginId);
            hash.put("UserName", sUserName);
            hash.put("DomainName", sDomainName);
        }
        return hash;
    }
    
    /**
     * Builds a new buffered reader that decodes the request body through SecurityRequestWrapper as
     * UTF-8, whatever charset the request declares. The reader passed in is neither wrapped nor
     * closed. A stream failure is logged and then rethrown.
     */
    public Reader getProperEncodedReader(HttpServletRequest request, Reader reader) throws IOException
    {
        try
        {
            reader = new BufferedReader(new InputStreamReader(SecurityRequestWrapper.getInstance(request).getInputStream(), Charset.forName("UTF-8")));
            return reader;
        }
        catch (IOException ex)
        {
            logger.log(Level.WARNING, "Exception occurred while converting the HTTPServlet Request's InputStream to Reader in getProperEncodedReader() of SYMClientUtil ... ", ex);
            throw ex;
        }
    }
    
    /**
     * Returns the user id, unlike getCurrentlyLoggenOnUserInfo which keys on the login id, and
     * lets any lookup exception reach the caller.
     */
    public Long getCurrentlyLoggedOnUserID() throws Exception
    {
        Long currentlyLoggedInUserId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        return currentlyLoggedInUserId;
    }
    
    
    
    /**
     * Returns the value of the first cookie whose name equals Tomcat's single-sign-on cookie name.
     * A null array or no match gives null.
     */
    public String getSSOId(Cookie[] cookies)
    {
        Cookie cookie = null;
        String ssoId = null;
        if (cookies != null)
        {
            for (int i = 0; i < cookies.length; i++)
            {
                if (Constants.SINGLE_SIGN_ON_COOKIE.equals(cookies[i].getName()))
                {
                    cookie = cookies[i];
                    break;
                }
            }
        }
        if (cookie != null)
        {
            ssoId = cookie.getValue();
        }
        return ssoId;
    }
    
    /**
     * Upserts a global parameter in BspParams and then writes the same value into the map cache,
     * so getBSPParameter sees it without a database read. The cache write happens only after the
     * persistence update returns, so if the update throws, the catch skips it and the previously
     * cached value stays.
     */
    public static void addOrUpdateBSPParameter(String paramName, String paramValue) {
        try{
            Criteria criteria = new Criteria(Column.getColumn("BspParams", "PARAM_NAME"), paramName, 0, false);
            DataObject bspParamsDO=DataAccess.get("BspParams", criteria);
            Row bspParamRow= bspParamsDO.getRow("BspParams");
            if(bspParamRow==null){
                bspParamRow= new Row("BspParams");
                bspParamRow.set("PARAM_NAME", paramName);
                bspParamRow.set("PARAM_VALUE", paramValue);
                bspParamsDO.addRow(bspParamRow);
                logger.log(Level.FINER, "BSP Parameter added in DB:- param name: {0}  param value: {1}", new Object[]{paramName, paramValue});
            }else{
                bspParamRow.set("PARAM_VALUE", paramValue);
                bspParamsDO.updateRow(bspParamRow);
                logger.log(Level.FINER, "BSP Parameter updated in DB:- param name: {0}  param value: {1}", new Object[]{paramName, paramValue});
            }
            ApiFactoryProvider.getPersistenceAPI().getPersistence().update(bspParamsDO);
            addOrUpdateBSPParamsCache(paramName, paramValue);
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception while updating bspparam:"+paramName+" in DB." , e);
        }
    }
    
    /**
     * Puts the value into the BSP_PARAMS_CACHE map under paramKey. If the put throws, the entry is
     * removed instead so the old value is not served. An exception from removeCache itself is not
     * caught and reaches the caller.
     */
    private static void addOrUpdateBSPParamsCache(String paramKey, String paramValue) {
        try{
            ((MapCacheInterface)CacheAccess.getMapImpl().OrgCache.key("BSP_PARAMS_CACHE")).put(paramKey, paramValue);
        }
        catch(Exception e){
            ((MapCacheInterface)CacheAccess.getMapImpl().OrgCache.key("BSP_PARAMS_CACHE")).removeCache(paramKey);
        }
    }
    
    /**
     * Read-through lookup: a cached value that passes isStringValid is returned as is. Otherwise
     * the table is read and its result, possibly null, is written back to the cache. A key whose
     * cached value fails that check is re-read from the table on every call.
     */
    public static String getBSPParameter(String paramKey){
        String paramValue = getBSPParameterFromCache(paramKey);
        if(!isStringValid(paramValue)){
            paramValue = getBSPParameterFromDB(paramKey);
            addOrUpdateBSPParamsCache(paramKey, paramValue);
        }
        return paramValue;
    }
    
    /**
     * Returns whatever the cache map holds for paramKey, cast to String; exceptions from the cache
     * are not caught here.
     */
    public static String getBSPParameterFromCache(String paramKey){
        return (String) ((MapCacheInterface)CacheAccess.getMapImpl().OrgCache.key("BSP_PARAMS_CACHE")).get(paramKey);
    }
    
    /**
     * Reads PARAM_VALUE from the first BspParams row matching the name. A missing row and a failed
     * query both return null, so callers cannot tell the two apart.
     */
    public static String getBSPParameterFromDB(String paramKey){
        try{
            Criteria criteria = new Criteria(Column.getColumn("BspParams", "PARAM_NAME"), paramKey, 0, false);
            DataObject systemParamsDO=DataAccess.get("BspParams", criteria);
            Row systemParamRow= systemParamsDO.getRow("BspParams");
            if(systemParamRow==null){
                return null;
            }else{
                String paramValue = (String) systemParamRow.get("PARAM_VALUE");
                return paramValue;
            }
        }catch(Exception e){
            logger.log(Level.WARNING, "Caught exception while retrieving BSP Parameter:"+paramKey+" from DB." , e);
        }
        return null;
    }
    
    /**
     * Deletes the table row first and then evicts the cache entry. If the delete throws, the catch
     * skips eviction and the cached value remains.
     */
    public static void removeBSPParameter(String paramKey){
        try{
            DataAccess.delete("BspParams",new Criteria(Column.getColumn("BspParams", "PARAM_NAME"), paramKey, 0));
            ((MapCacheInterface)CacheAccess.getMapImpl().OrgCache.key("BSP_PARAMS_CACHE")).removeCache(paramKey);
        }
        catch(Exception e){
            logger.log(Level.WARNING, "Caught Exception while removing BSP Parameter:"+paramKey, e);
        }
    }
    
    /**
     * Per-customer counterpart of getBSPParameterFromDB that matches on name and customer id. It
     * behaves the same on a missing row or an error, returning null in both cases, and does no
     * cache lookup.
     */
    public static String getBSPParamsToCustRelFromDB(String paramKey, Long customerId){
        try{
            Criteria criteria = new Criteria(Column.getColumn("BSPParamsToCustRel", "PARAM_NAME"), paramKey, 0, false).and(Column.getColumn("BSPParamsToCustRel", "CUSTOMER_ID"), customerId, 0);
            DataObject systemParamsDO=DataAccess.get("BSPParamsToCustRel", criteria);
            Row systemParamRow= systemParamsDO.getRow("BSPParamsToCustRel");
            if(systemParamRow==null){
                return null;
            }else{
                String paramValue = (String) systemParamRow.get("PARAM_VALUE");
                return paramValue;
            }
        }catch(Exception e){
            logger.log(Level.WARNING, "Caught exception while retrieving BSP Parameter:"+paramKey+" from DB." , e);
        }
        return null;
    }
    
    /**
     * Resolves the file id through FileAccess, scoped by the customer id from CustomerInfoUtil and
     * a fixed module name. It throws the imported APIException type, not the project's own one
     * used by the validate methods below.
     */
    public String getBSPFilePath(Long file_Id) throws APIException
    {
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        String moduleName = "BrowserManager";
        return fileAccess.getFilePath(file_Id, customerID, moduleName);
    }
    
     /**
      * Checks that every id names a ManagedResourceBsp row whose Resource belongs to the current
      * customer, by counting joined rows that pass the customer filter and comparing the count
      * with the list size. For example, ids [10, 11] where only 10 belongs to the customer give a
      * count of 1 against a size of 2, so NOT_FOUND is thrown.
      */
     public void validateDeviceCustomerMapping(List deviceIds) throws com.me.bmp.server.api.common.APIException {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
            query.addJoin(new Join("ManagedResourceBsp", "Resource", new String[] {"MANAGED_RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria cri = new Criteria(Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), deviceIds.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));
            query.setCriteria(cri);
            int recordCount = DBUtil.getRecordActualCount(query, "ManagedResourceBsp", "MANAGED_RESOURCE_ID");
            // The message is picked by list size: a size of 1 gives "Device ID not found", and any
            // other size gives the plural form.
            if (recordCount != deviceIds.size()) {
                throw new com.me.bmp.server.api.common.APIException(Response.Status.NOT_FOUND, null, deviceIds.size() == 1 ? "Device ID not found" : "Device IDs not found");
            }
        } 
        catch (com.me.bmp.server.api.common.APIException ex) {
            // Rethrown unchanged so the generic handler below does not replace the NOT_FOUND
            // error.
            throw ex;
        }
        catch (Exception ex) {
            // Any other failure, such as a query error, becomes the generic GENERIC0005 error
            // without the original cause attached.
            throw new com.me.bmp.server.api.common.APIException("GENERIC0005");
        }
    }
     
    /**
     * Applies the same count-versus-size check to profiles, using ProfileToCustomerRel to tie each
     * Profile to the current customer.
     */
    public void validateProfileCustomerMapping(List profileIds) throws com.me.bmp.server.api.common.APIException {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Profile"));
            query.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[] {"PROFILE_ID"}, new String[] {"PROFILE_ID"}, Join.INNER_JOIN));
            Criteria cri = new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileIds.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));
            query.setCriteria(cri);
            int recordCount = DBUtil.getRecordActualCount(query, "Profile", "PROFILE_ID");
            if (recordCount != profileIds.size()) {
                throw new com.me.bmp.server.api.common.APIException(Response.Status.NOT_FOUND, null, profileIds.size() == 1 ? "Profile ID not found" : "Profile IDs not found");
            }
        } catch (com.me.bmp.server.api.common.APIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new com.me.bmp.server.api.common.APIException("GENERIC0005");
        }
    }
    
    /**
     * Applies the same check to groups: CustomGroup rows are joined to Resource on RESOURCE_ID and
     * filtered by the current customer's id.
     */
    public void validateGroupCustomerMapping(List groupIds) throws com.me.bmp.server.api.common.APIException {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
            query.addJoin(new Join("CustomGroup", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria cri = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), groupIds.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));
            query.setCriteria(cri);
            int recordCount = DBUtil.getRecordActualCount(query, "CustomGroup", "RESOURCE_ID");
            if (recordCount != groupIds.size()) {
                throw new com.me.bmp.server.api.common.APIException(Response.Status.NOT_FOUND, null, groupIds.size() == 1 ? "Group ID not found" : "Group IDs not found");
            }
        } catch (com.me.bmp.server.api.common.APIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new com.me.bmp.server.api.common.APIException("GENERIC0005");
        }
    }
 }
