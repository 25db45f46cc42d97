/*
 * Builds collection metadata for a customer and domain from database tables and writes it as an
 * XML file under a "bsp" client-data directory tree. It also provides path helpers for that tree
 * and a lookup of ClientMetaData rows. Control flows from generateCollectionMetaData to the
 * private getCollectionMetaData(ids). That method asks getCollectionMetaDataBaseQuery for a
 * filtered, joined query, then passes it to getCollectionMetaData(query), which adds status joins
 * and runs it. generateXML then writes the result to the path from getXMLFilePathForDomain. A
 * static singleton and the static bspPATH, set in the constructor, are shared, and absolute paths
 * derive from the "server.home" system property.
 */
package com.me.bmp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BSPMetaDataUtil extends DCMetaDataUtil
{
    /**
     * Uppercase class logger, used by getClientDataParentDir and getMetaData; the other methods
     * log through the inherited lowercase logger.
     */
    private static final Logger LOGGER = Logger.getLogger("BMPConfigurationLogger");
    /**
     * Stays null until the first instance is constructed, so the relative-path helpers rely on
     * getInstance having been called first.
     */
    public static String bspPATH =  null; //NO I18N
    protected static BSPMetaDataUtil bspCfgUtilfw = null;
    
    /**
     * Lazily creates the single instance on the first call and returns that same instance
     * afterwards.
     */
    public static BSPMetaDataUtil getInstance() 
    {
    	if(bspCfgUtilfw == null ){
    		bspCfgUtilfw = new BSPMetaDataUtil();
         }
         return bspCfgUtilfw;
    }
    
    /**
     * Each construction resets the static bspPATH to "bsp" plus the platform separator, for
     * example "bsp/" on Unix.
     */
    BSPMetaDataUtil()
    {
    	BSPMetaDataUtil.bspPATH = "bsp"+File.separator; //No I18N
    }

    /**
     * Queries collections for the customer, domain, target type and platform, with apply type
     * fixed at 1 and newRWType as the replication-window filter. The result is written to
     * bspcollections.xml inside that domain's directory. Query failures surface as SyMException
     * 1002. Failures while writing the file do not reach this catch, because generateXML logs its
     * own exceptions and does not rethrow them.
     */
    public void generateCollectionMetaData(Long customerID, String nameSpace, int targetType, int platFormID, Boolean oldRWTYpe, Boolean newRWType, int oldApplyType, int newApplyType) throws com.me.devicemanagement.framework.server.exception.SyMException
       {
       	   try
           {
               String configMetaDataXMLFile = (BSPMetaDataUtil.getInstance()).getXMLFilePathForDomain(customerID, nameSpace, "bspcollections.xml"); //No I18N
               DataObject collnMetaDO = this.getCollectionMetaData(customerID, nameSpace, targetType, 1, platFormID, newRWType);
               BSPMetaDataUtil.getInstance().generateXML(collnMetaDO, configMetaDataXMLFile);
           }
           catch(Exception e)
           {
               logger.log(Level.WARNING, "Caught exception while generating collection meta data for given domain NetBIOS Name: " + nameSpace + "\t targetType: " + targetType + "\t customerID :" + customerID, e);
               throw new com.me.devicemanagement.framework.server.exception.SyMException(1002, e.getMessage(), e.fillInStackTrace());
           }
       }
	/**
	 * Requires the incoming query to already carry criteria, as getCollectionMetaDataBaseQuery
	 * sets them, because the status and state filters are and-ed onto query.getCriteria().
	 */
	private  DataObject getCollectionMetaData(SelectQuery  query) throws com.me.devicemanagement.framework.server.exception.SyMException
    {
        DataObject resultDO = null;
        try
        {
            // The inner join drops collections that have no CollectionStatus row. The two left
            // joins keep collections even when they have no active-period or retry rows.
            query.addJoin(new Join("Collection", "CollectionStatus", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Collection", "CollnActivePeriod", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("Collection", "CollectionRetry", new String[]{"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.LEFT_JOIN));

            Column collStatusCol=  Column.getColumn("CollectionStatus","STATUS");
            // Filters CollectionStatus.STATUS against the values 1 and 9, using comparator code 9.
            Criteria collnStatusCri =   new Criteria(collStatusCol,new Integer[]{Integer.valueOf(1),Integer.valueOf(9)},9);
            Criteria criteria = query.getCriteria();
            criteria = criteria.and(collnStatusCri);
            
            // Keeps only collections whose COLLECTION_STATE equals 0.
            Criteria trashCri = new Criteria(Column.getColumn("Collection","COLLECTION_STATE"),Integer.valueOf(0),QueryConstants.EQUAL,false);
            criteria = criteria.and(trashCri);

            query.addSelectColumn(Column.getColumn("CollectionStatus", "COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("CollectionStatus", "STATUS"));
			query.addSelectColumn(Column.getColumn("CollectionRetry", "*"));
            query.addSelectColumn(Column.getColumn("CollnActivePeriod", "*"));

            query.setCriteria(criteria);
            // Distinct is needed because the several one-to-many joins can repeat the same
            // selected row.
            query.setDistinct(true);

            resultDO = SyMUtil.getPersistence().get(query);
            resultDO = ConfigUtil.updateCollectionModifiedTimeToSeconds(resultDO);
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING, "Caught exception while retrieving config meta data ",ex );
            // Any failure in building or running the query is rethrown as SyMException code 1002,
            // keeping the cause.
            throw new com.me.devicemanagement.framework.server.exception.SyMException(1002,ex.getMessage(), ex.fillInStackTrace());
        }

        return resultDO;
    }
	  /**
	   * Builds, but does not run, the base query over CollectionMetaData. Collections are filtered
	   * by type, domain NetBIOS name, customer, platform, apply type and, optionally,
	   * replication-window status. The caller adds the status joins and executes it.
	   */
	  public SelectQuery getCollectionMetaDataBaseQuery(Long customerID, String domainNBName, int targetType, int applyType, int platFormId, Boolean collnRWType) throws com.me.devicemanagement.framework.server.exception.SyMException
       {
           String baseTblName = "CollectionMetaData"; //NO I18N

           SelectQuery query = new SelectQueryImpl(Table.getTable(baseTblName));

           try
           {
               // These inner joins mean a collection appears only if it has a version row, a
               // customer relation and a link to config data. Only the replication-window status
               // join is optional.
               query.addJoin(new Join(baseTblName, "Collection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN)); //NO I18N
               query.addJoin(new Join("Collection", "CollectionVersion", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN)); //NO I18N
               query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN)); //NO I18N
               query.addJoin(new Join("Collection", "CfgDataToCollection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN)); //NO I18N
               query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, Join.INNER_JOIN)); //NO I18N
               query.addJoin(new Join("Collection", "CollectionRWStatus", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.LEFT_JOIN));
               Criteria criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_TYPE"), new Integer(targetType), QueryConstants.EQUAL);
               Criteria nsCri = new Criteria(Column.getColumn(baseTblName, "DOMAIN_NETBIOS_NAME"), domainNBName, QueryConstants.EQUAL, false);
               criteria = criteria.and(nsCri);

               Criteria custCri = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL, false);
               criteria = criteria.and(custCri);

               Column platFormTypeCol = Column.getColumn("Collection", "PLATFORM_ID");
               Criteria platFormTypeCri = new Criteria(platFormTypeCol, new Integer(platFormId), QueryConstants.EQUAL);
               criteria = criteria.and(platFormTypeCri);

               Column applyTypeCol = Column.getColumn("Collection", "APPLY_TYPE");
               Criteria applyTypeCri = new Criteria(applyTypeCol, new Integer(applyType), QueryConstants.EQUAL);
               criteria = criteria.and(applyTypeCri);

               // Null applies no replication-window filter. True requires IS_REPWINDOW_ENABLED to
               // be true. False accepts anything not true or null, so a collection with no
               // CollectionRWStatus row, whose left-joined value is null, counts as not enabled.
               if (collnRWType != null)
               {
                   Column rwTypeCol = Column.getColumn("CollectionRWStatus", "IS_REPWINDOW_ENABLED");
                   
                   if (collnRWType)
                   {
                       Criteria rwTypeCri = new Criteria(rwTypeCol, collnRWType, QueryConstants.EQUAL);
                       criteria = criteria.and(rwTypeCri);
                   }
                   else
                   {
                       Criteria rwTypeCri = new Criteria(rwTypeCol, Boolean.TRUE, QueryConstants.NOT_EQUAL);
                       Criteria rwTypeCri1 = rwTypeCri.or(new Criteria(rwTypeCol, null, QueryConstants.EQUAL));
                       criteria = criteria.and(rwTypeCri1);
                   }
               }

               query.setCriteria(criteria);

               // Only these columns, plus those added by the query executor, are fetched, so the
               // generated XML carries just this subset of the joined tables.
               query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
               query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
               query.addSelectColumn(Column.getColumn("Collection", "IS_SINGLE_CONFIG"));
               query.addSelectColumn(Column.getColumn("Collection", "APPLY_TYPE"));
               query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_TYPE"));
               query.addSelectColumn(Column.getColumn("Collection", "MODIFIED_TIME"));
               query.addSelectColumn(Column.getColumn("CollectionVersion", "*"));
               query.addSelectColumn(Column.getColumn("CollectionRWStatus", "*"));
               query.addSelectColumn(Column.getColumn("CollectionMetaData", "COLLECTION_ID"));
               query.addSelectColumn(Column.getColumn("CollectionMetaData", "DOMAIN_NETBIOS_NAME"));
               query.addSelectColumn(Column.getColumn("CollectionMetaData", "COLLECTION_FILE_PATH"));
               query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));
           }
           catch(Exception ex)
           {
               logger.log(Level.WARNING, "Caught exception while retrieving config meta data for given domain NetBIOS Name: " + domainNBName + "\t targetType: " + targetType + "\t customerID :" + customerID , ex);
               throw new com.me.devicemanagement.framework.server.exception.SyMException(1002,ex.getMessage(), ex.fillInStackTrace());
           }

           return query;
       }

	/**
	 * Joins the domain directory with the file name. For example, customer 5, domain "CORP" and
	 * "bspcollections.xml" gives <parent>/client-data/5/domains/corp/bspcollections.xml.
	 */
	public String getXMLFilePathForDomain(Long customerID,String domainName,String fileName)
    {
          String filePath = this.getDomainsPathWithParentDir(customerID,domainName) + File.separator+fileName;
          return filePath;
    }

	
	/**
	 * Composes the base query with the executor. A SyMException from either is caught here and
	 * wrapped again in a new SyMException 1002.
	 */
	private  DataObject getCollectionMetaData(Long customerID, String domainNBName, int targetType, int applyType, int platFormId, Boolean collnRWType) throws com.me.devicemanagement.framework.server.exception.SyMException
    {
        DataObject resultDO = null;

        try
        {
            SelectQuery query = getCollectionMetaDataBaseQuery(customerID, domainNBName, targetType, applyType, platFormId, collnRWType);
            resultDO = getCollectionMetaData(query); 
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING, "Caught exception while retrieving config meta data for given domain NetBIOS Name: " + domainNBName + "\t targetType: " + targetType + "\t customerID :" + customerID , ex);
            throw new com.me.devicemanagement.framework.server.exception.SyMException(1002,ex.getMessage(), ex.fillInStackTrace());
        }
        return resultDO;
    }

	/**
     * Method to generate XML file based on given DataObject.
     * @param data
     * @param fileName
     */
    public void generateXML(DataObject data, String fileName) throws SyMException
    {
        // Serialises the DataObject to XML in memory and writes the bytes through the file-access
        // API. The cast requires a WritableDataObject. Any failure, including a wrong type, is
        // only logged, so callers get no exception when the write fails.
        ByteArrayOutputStream os = null;

        try
        {
            // The target file name is logged at WARNING level on every call.
            logger.log(Level.WARNING, "{0} ",fileName); //No I18N
            ((WritableDataObject) data).clearOperations();

            os = new ByteArrayOutputStream();
            // The XML root element is named after the file, for example "bspcollections" for
            // bspcollections.xml.
            String rootTagName = getRootTagName(fileName);
            Do2XmlConverter.transform(data, os, rootTagName, true);
            ApiFactoryProvider.getFileAccessAPI().writeFile(fileName, os.toByteArray());
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "Caught exception while generating XML with data: " + data + "\t fileName: " + fileName, ex);
        }
        finally
        {
            try
            {
                if (os != null)
                {
                    os.close();
                }
            }
            catch (IOException e)
            {
                logger.log(Level.WARNING, "Exception while closing stream", e);
            }
        }
    }
    
    /**
     * Strips the extension to produce an XML root tag name. It prefers the last ".xml" and
     * otherwise uses the last dot, so "bspcollections.xml" becomes "bspcollections" and
     * "policy.cfg" becomes "policy".
     */
    public String getRootTagName(String filePath)
    {
        String fileName = ApiFactoryProvider.getFileAccessAPI().getFileName(filePath);
        int index = fileName.lastIndexOf(".xml");
        if (index < 0)
        {
            index = fileName.lastIndexOf(".");
        }
        index = (index > 0 ? index : fileName.length() - 1);
        fileName = fileName.substring(0, index);
        return fileName;
    }

	//Relative path of the client-data dir within the bsp dir
    public String getClientDataDirRelative()
    {
        return bspPATH + "client-data";
    }
     
    //Relative path of the given customer's client-data dir within the bsp dir
    public String getClientDataDirRelative(Long customerId)
    {
        return getClientDataDirRelative() + File.separator + customerId;
    }
    
    //Relative path of the given collection's dir within the customer's client-data dir
    public String getCollnDirRelPath(Long customerID,Long collnID)
    {
    	// These relative helpers build on bspPATH, so with "bsp/", customer 7 and collection 42
    	// give "bsp/client-data/7/collections/42".
    	String metaDataDirStr = getClientDataDirRelative(customerID)+File.separator+"collections"+File.separator+collnID;
    	return metaDataDirStr; 
    }
    /**
     * Absolute counterpart of getCollnDirRelPath, rooted at getClientDataDir instead of bspPATH.
     */
    public String getCollnDirFullPath(Long customerID,Long collnID)
    {
    	String metaDataDirStr = getClientDataDir(customerID)+File.separator+"collections"+File.separator+collnID;
    	return metaDataDirStr; 
    }
    
    /**
     * Places the file directly inside the collection's absolute directory.
     */
    public String getXMLFilePathForColln(Long customerID,Long collnID,String fileName)
    {
          String filePath = this.getCollnDirFullPath(customerID,collnID) + File.separator+fileName;
          return filePath;
    }
    /**
     * Derives the bsp root from the server.home property. In SAS mode it is a sibling "bsp"
     * directory of server home, so "/opt/srv/server" gives "/opt/srv/bsp". Otherwise it is a "bsp"
     * directory nested under server home's "webapps" folder.
     */
    @Override
    public String getClientDataParentDir() {
    	String baseDir = System.getProperty("server.home");
        LOGGER.log(Level.FINEST, "Server Home from System props: {0}", baseDir);
        if (CustomerInfoUtil.getInstance().isSAS()) {
            baseDir = new File(baseDir).getParent() + File.separator + "bsp";
        } else {
            baseDir += File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "bsp";
        }
        return baseDir;
    }
    /**
     * The domain name is lower-cased, so "CORP" and "corp" resolve to the same directory. It must
     * not be null.
     */
    public String getDomainsPathWithParentDir(Long customerID,String domainName)
    {
          String domainPath = getClientDataDir(customerID) + File.separator+"domains"+File.separator+domainName.toLowerCase();
          return domainPath;
    }
    
	  /**
	   * Adds "client-data" and the customer ID below the bsp root from getClientDataParentDir,
	   * which is the base for every absolute path in this class.
	   */
	  @Override
	    public String getClientDataDir(Long customerId) {
	        String clientDataDir = getClientDataParentDir() + File.separator + "client-data" + File.separator + customerId;
	        return clientDataDir;
	    }
	    

    
    /**
     * Delegates to the DCMetaDataUtil singleton in the deploy package, not to this class's parent,
     * and returns its result unchanged.
     */
    public long generateMasterMetaData(Long customerId) throws SyMException
    {
        return com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().generateMasterMetaData(customerId);
    }


    /**
     * Fetches ClientMetaData rows whose key, domain NetBIOS name and customer ID all match. Lookup
     * failures are rethrown as SyMException code 1001, rather than the 1002 used by the collection
     * methods.
     */
    public DataObject getMetaData(String metaDataKey, String domainNBName,Long customerID) throws SyMException
    {

        DataObject ClientMetaDataDO = null;

        try
        {
            Criteria crit = new Criteria(Column.getColumn("ClientMetaData", "DOMAIN_NETBIOS_NAME"), domainNBName, QueryConstants.EQUAL,false); //No I18N
            Criteria criteria = new Criteria(Column.getColumn("ClientMetaData", "META_DATA_KEY"), metaDataKey, QueryConstants.EQUAL,false); //No I18N
            Criteria custCri = new Criteria(Column.getColumn("ClientMetaData", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL,false);
            criteria = criteria.and(crit).and(custCri);
            ClientMetaDataDO = SyMUtil.getPersistence().get("ClientMetaData", criteria); //No I18N
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE,"Caught exception while retrieving meta data for given namespace: " + domainNBName + "\t with metaDataKey: " + metaDataKey, ex );
            throw new SyMException(1001, ex.getMessage(), ex.fillInStackTrace());
        }
        return ClientMetaDataDO;
    }
}
