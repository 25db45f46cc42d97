/*
 * Converts URL filter form JSON into ConfigDataItem, URLFilter and rule rows of a persistence
 * DataObject. It also copies those rows into a cloned configuration and turns stored URLFilter
 * rows back into JSON. dynaFormToDO walks the forms in array order and adds or updates one
 * URLFilter row per form. Along the way it handles the custom logo upload and passes any
 * RULES_JSON, together with the DataObject, to RuleCalculator. cloneConfigDO asks
 * getTableListDetails which rule detail tables to copy and which column of each to leave out.
 * DOToJSONObject reads URLFilter rows and attaches rule JSON built by RuleCalculator.
 */
package com.me.bmp.webclient.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.config.ConfigRetriever;
import com.me.bmp.server.profiles.BSPProfileFacade;
import com.me.bmp.server.rules.RuleCalculator;
import com.me.bmp.server.util.BSPMetaDataUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.mdm.server.config.PayloadProperty;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.Tika;
import org.json.JSONObject;

public class BMPURLFilterFormBean extends BMPDefaultFormBean {

    /**
     * Every method here logs failures to this named logger before rethrowing.
     */
    Logger logger = Logger.getLogger("BMPConfigurationLogger");

    @Override
    public void dynaFormToDO(JSONObject multipleConfigForm, JSONObject[] dynaActionForm, DataObject dataObject) throws SyMException {
        
        // The array length is the loop bound, and each index k becomes the EXECUTION_ORDER of any
        // ConfigDataItem created for that form.
        int executionOrder = dynaActionForm.length;
        
        try {

            for (int k = 0; k < executionOrder; k++) {

                JSONObject dynaForm = dynaActionForm[k];
                
                new BSPProfileFacade();
                
                String tableName = "URLFilter";
                Long configDataItemID = null;
                if (dataObject.containsTable("ConfigDataItem")) {
                    // Read again on every pass from whichever ConfigDataItem row getRow returns; a
                    // null or non-positive value sends the pass down the create branch.
                    configDataItemID = (Long) dataObject.getRow("ConfigDataItem").get("CONFIG_DATA_ITEM_ID");
                }
                Row configData = dataObject.getRow("ConfigData");
                Object configDataID = configData.get("CONFIG_DATA_ID");

                Row payloadRow;
                boolean isAdded = false;
                
                // An existing item edits its own URLFilter row.
                if (configDataItemID != null && configDataItemID > 0) {
                    payloadRow = dataObject.getRow(tableName, new Criteria(new Column(tableName, "CONFIG_DATA_ITEM_ID"), configDataItemID, 0));
                } else {
                    // A new ConfigDataItem is tied to the current ConfigData, and the new
                    // URLFilter row takes the ID value read back from that item after it is added,
                    // so the two rows stay linked.
                    Row dataItemRow = null;
                    dataItemRow = new Row("ConfigDataItem");
                    dataItemRow.set("CONFIG_DATA_ID", configDataID);
                    dataItemRow.set("EXECUTION_ORDER", k);
                    dataObject.addRow(dataItemRow);
                    payloadRow = new Row(tableName);
                    payloadRow.set("CONFIG_DATA_ITEM_ID", dataItemRow.get("CONFIG_DATA_ITEM_ID"));
                    isAdded = true;
                }
                PayloadProperty payloadProperty = new PayloadProperty();
                // Records on the form whether this pass created the rows, before the column loop
                // hands the form to getTransformedFormPropertyValue.
                dynaForm.put("_IS_CONF_ADDED", isAdded);
                
                // Placeholder values that stay in the row unless the form supplies a value that
                // the transform accepts.
                payloadRow.set("CUSTOM_URL", "--");
                payloadRow.set("CUSTOM_MESSAGE", "--");
               
                List<String> columns = payloadRow.getColumns();
                // One PayloadProperty is reused for all columns, so its name and value are
                // overwritten on each pass. A column whose key is missing from the form gets null
                // from opt and is skipped, which leaves the row's current value.
                for (int i = 0; i < columns.size(); i++) {
                    payloadProperty.name = columns.get(i);
                    String columnName= payloadProperty.name;
                    payloadProperty.value = dynaForm.opt (columnName);
                    if (columnName == null || payloadProperty.value == null) {
                        continue;
                    }
                    
                    if (columnName.equals("CONFIG_DATA_ITEM_ID") && configDataItemID != null && configDataItemID > 0) {
                        payloadRow.set(columnName, configDataItemID);
                    }
                    if(columnName.equals("CUSTOM_LOGO_PATH"))
                    {
                        // The logo column carries a numeric file ID, not a path. A value of 0 or
                        // less stores the placeholder "--", and a non-numeric value throws
                        // NumberFormatException, which ends in the generic catch.
                        if (Long.parseLong(String.valueOf(payloadProperty.value)) > 0) {
                            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();       
                            String moduleName = "BrowserManager";
                            FileAccess fileAccess1 = new FileAccess();
                            String sourcePath = fileAccess1.getFilePath(Long.parseLong(String.valueOf(payloadProperty.value)), customerID, moduleName);
                            if(sourcePath == null || sourcePath.isEmpty())
                            {
                                logger.log(Level.WARNING, "File path is empty because of invalid file id");
                                throw new APIException("IAM0003"); 
                            }
                            // Tika detects the type from the stream contents. Files over 512 *
                            // 1024 = 524288 bytes are rejected, and any type other than image/png
                            // is rejected too.
                            InputStream fileInputStream = ApiFactoryProvider.getFileAccessAPI().readFile(sourcePath);
                            Tika tika = new Tika();
                            String contentType = tika.detect(fileInputStream);
                            if (ApiFactoryProvider.getFileAccessAPI().getFileSize(sourcePath)  > 512 * 1024) {
                                throw new APIException("IAM0003");
                            }
                            
                            if (!contentType.equalsIgnoreCase("image/png")) {   //No I18N
                                throw new APIException("CUSTOM_FIELD0002", new String[]{"Content type not Allowed for upload"});
                            }
                            
                            String foldername =  BSPMetaDataUtil.getInstance().getClientDataDir(CustomerInfoUtil.getInstance().getCustomerId()) + File.separator + "custom_logo" +File.separator + payloadProperty.value;
                            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(foldername)) {
                                ApiFactoryProvider.getFileAccessAPI().createDirectory(foldername);
                            }                                         
                            String customImgPath = foldername + File.separator + "custom_logo.png";
                            ApiFactoryProvider.getFileAccessAPI().copyFile(sourcePath, customImgPath);
                            // The row stores the same file location built on the relative client
                            // data directory, not the absolute one used for the copy.
                            // DOToJSONObject later reads the file ID back out of this path.
                            foldername = BSPMetaDataUtil.getInstance().getClientDataDirRelative(CustomerInfoUtil.getInstance().getCustomerId()) + File.separator + "custom_logo" +File.separator + payloadProperty.value;
                            customImgPath = foldername + File.separator + "custom_logo.png";
                            payloadRow.set(columnName, customImgPath); 
                        } else {
                            payloadRow.set(columnName, "--");
                        }                                               
                    }
                    else {
                    // The value is written only when the shared transform returns true, so it can
                    // reshape or veto the form value.
                    boolean checkState = this.getTransformedFormPropertyValue(multipleConfigForm, dynaForm, payloadProperty);
                    if (checkState) {
                        payloadRow.set(columnName, payloadProperty.value);
                    }
                }

                }
                // Rows created in this pass are added, while a row fetched from the DataObject is
                // updated in place.
                if (isAdded) {
                    dataObject.addRow(payloadRow);
                } else {
                    dataObject.updateRow(payloadRow);
                }
                // Existing BSPRuleFilters rows are removed from the data object once, before the
                // first form's RULES_JSON, if present, builds the rules again.
                if (k == 0) {
                    dataObject.deleteRows("BSPRuleFilters", new Criteria(new Column("BSPRuleFilters", "RULE_FILTER_ID"), null, 1));
                }


                if (dynaForm.has("RULES_JSON")) {
                    JSONObject ruleJSON = dynaForm.getJSONObject("RULES_JSON");
                    // RuleCalculator receives the DataObject through the rule JSON and builds its
                    // rule rows in that same object.
                    ruleJSON.put("data_object", dataObject);
                    new RuleCalculator().calculate(ruleJSON);
                }
            }
        }
        catch(APIException exp)
        {
            // Every APIException raised in the loop, including the content type rejection with its
            // own message, reaches the caller as IAM0003.
            logger.log(Level.SEVERE, null, exp);
            throw new APIException("IAM0003");  
        }
        catch (Exception exp) {

            logger.log(Level.SEVERE, null, exp);

            // Any other failure is wrapped as SyMException 1002 carrying the caught exception's
            // cause, which is null for exceptions that have no cause.
            throw new SyMException(1002, exp.getCause());
        }
    }
    
     /**
      * Maps each rule detail table that cloneConfigDO copies to the one column it must not copy.
      * Only config ID 64950 yields entries. A null ID or any other ID returns an empty map, so no
      * detail tables are copied, but the item, URLFilter and rule link rows still are.
      */
     public Map getTableListDetails(Integer configID) {

        Map tableDetails = new HashMap();

        if (configID != null) {
            switch (configID) {
                case 64950:
                    tableDetails.put("BSPRuleTimeData", "RULE_FILTER_ID");
                    tableDetails.put("BSPUrlRuleData", "BSP_RULE_FILTER_ID");
                    break;
                
            }
        }

        return tableDetails;
    }

    @Override
    public void cloneConfigDO(Integer configID, DataObject configDOFromDB, DataObject cloneConfigDO) throws DataAccessException {

        Map tableDetails = getTableListDetails(configID);

        // Nothing is cloned unless both DataObjects already hold rows. tableDetails is never null,
        // because getTableListDetails always returns a map.
        if (!configDOFromDB.isEmpty() && !cloneConfigDO.isEmpty() && tableDetails != null) {

            Row bspDBRow;

            Criteria criteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), new Integer(configID), 0);

            // The ConfigData row of the clone whose CONFIG_ID matches configID supplies the parent
            // ID for every copied item and detail row.
            Object clonedConfigDataID = cloneConfigDO.getValue("ConfigData", "CONFIG_DATA_ID", criteria);

            Iterator dataItemIterator = configDOFromDB.getRows("ConfigDataItem");

            while (dataItemIterator.hasNext()) {

                Row configDataItemRow = (Row) dataItemIterator.next();

                if (configDataItemRow != null) {

                    Row clonedConfigDataItemRow = new Row("ConfigDataItem");

                    List columns = configDataItemRow.getColumns();

                    for (int i = 0; i < columns.size(); i++) {

                        String columnName = (String) columns.get(i);

                        // The source item ID is not copied, so the cloned item keeps its own
                        // CONFIG_DATA_ITEM_ID, and that value is what later rows link to.
                        if (columnName.equals("CONFIG_DATA_ITEM_ID")) {
                            columnName+="";
                        }
                        else if (columnName.equals("CONFIG_DATA_ID")) {
                            clonedConfigDataItemRow.set(columnName, clonedConfigDataID);
                        }
                        else{
                            clonedConfigDataItemRow.set(columnName, configDataItemRow.get(columnName));
                        }
                        
                    }

                    Object defaultId = null;

                    Object olddefaultID = null;

                    cloneConfigDO.addRow(clonedConfigDataItemRow);
                    
                    // The item's URLFilter row is copied whole, then repointed at the cloned item.
                    Row urlFilterRow = configDOFromDB.getRow("URLFilter", new Criteria(new Column("URLFilter", "CONFIG_DATA_ITEM_ID"),configDataItemRow.get("CONFIG_DATA_ITEM_ID") ,0));
                    Row clonedURLRow = (Row) urlFilterRow.clone();
                    clonedURLRow.set("CONFIG_DATA_ITEM_ID", clonedConfigDataItemRow.get("CONFIG_DATA_ITEM_ID") );
                    cloneConfigDO.addRow(clonedURLRow);

                    Iterator bspRulesIter = configDOFromDB.getRows("BSPRuleConfigRelation", new Criteria(new Column("BSPRuleConfigRelation", "CONFIG_DATA_ID"), configDataItemRow.get("CONFIG_DATA_ITEM_ID"), 0));
                    while (bspRulesIter.hasNext()) {
                        
                        Row bspConfigDB = (Row) bspRulesIter.next();
                        bspDBRow = configDOFromDB.getRow("BSPRuleFilters", new Criteria(new Column("BSPRuleFilters", "RULE_FILTER_ID"), bspConfigDB.get("RULE_FILTER_ID"), 0));
                        
                        // Only RULE_TYPE and RULE_TYPE_DETAILS are copied, so the cloned filter
                        // keeps its own RULE_FILTER_ID. The relation and detail rows below point
                        // to it.
                        Row bspFilterClone = new Row("BSPRuleFilters");
                        bspFilterClone.set("RULE_TYPE", bspDBRow.get("RULE_TYPE"));
                        bspFilterClone.set("RULE_TYPE_DETAILS", bspDBRow.get("RULE_TYPE_DETAILS"));
                        cloneConfigDO.addRow(bspFilterClone);
                        
                        Row bspConfigClone = new Row("BSPRuleConfigRelation");
                        bspConfigClone.set("CONFIG_DATA_ID", clonedConfigDataItemRow.get("CONFIG_DATA_ITEM_ID"));
                        bspConfigClone.set("RULE_FILTER_ID", bspFilterClone.get("RULE_FILTER_ID"));
                        bspConfigClone.set("ORDER_OF_RULE", bspConfigDB.get("ORDER_OF_RULE"));
                        cloneConfigDO.addRow(bspConfigClone);
                        
                        Map tableDetailsCriteria = new HashMap();
                        tableDetailsCriteria.put("URLFilter",new Criteria(new Column("URLFilter", "CONFIG_DATA_ITEM_ID"), bspConfigDB.get("CONFIG_DATA_ID"), 0));
                        // Detail rows are selected by the source filter's RULE_FILTER_ID. The loop
                        // below only visits tables named in tableDetails.
                        tableDetailsCriteria.put("BSPRuleTimeData",new Criteria(new Column("BSPRuleTimeData", "RULE_FILTER_ID"), bspDBRow.get("RULE_FILTER_ID"), 0));
                        tableDetailsCriteria.put("BSPUrlRuleData",new Criteria(new Column("BSPUrlRuleData", "RULE_FILTER_ID"), bspDBRow.get("RULE_FILTER_ID"), 0));
                        
                        Iterator tableNameIterator = tableDetails.keySet().iterator();

                    while (tableNameIterator.hasNext()) {

                        String tableName = (String) tableNameIterator.next();

                        String notToBeclonedColumn = (String) tableDetails.get(tableName);

                        if (configDOFromDB.containsTable(tableName)) {

                            Iterator payloadRowIteraot = configDOFromDB.getRows(tableName,(Criteria) tableDetailsCriteria.get(tableName));

                            while (payloadRowIteraot.hasNext()) {

                                Row payloadRow = (Row) payloadRowIteraot.next();

                                if (payloadRow != null) {

                                    Row clonedPayloadRow = new Row(tableName);

                                    columns = payloadRow.getColumns();

                                    for (int i = 0; i < columns.size(); i++) {

                                        String columnName = (String) columns.get(i);

                                        // ID columns are remapped to the cloned parents, and null
                                        // source values are skipped. Because RULE_FILTER_ID is
                                        // checked before the excluded column, BSPRuleTimeData
                                        // still gets the cloned filter ID, while BSPUrlRuleData
                                        // drops BSP_RULE_FILTER_ID.
                                        if (columnName.equalsIgnoreCase("CONFIG_DATA_ID")) {
                                            clonedPayloadRow.set(columnName, clonedConfigDataID);
                                        }
                                        else if(columnName.equalsIgnoreCase("CONFIG_DATA_ITEM_ID")){
                                            clonedPayloadRow.set ("CONFIG_DATA_ITEM_ID", clonedConfigDataItemRow.get(columnName));
                                        }
                                        else if (columnName.equals("RULE_FILTER_ID")) {
                                            clonedPayloadRow.set(("RULE_FILTER_ID"), bspFilterClone.get(columnName));
                                        } else if (columnName.equals(notToBeclonedColumn)) {
                                            columnName +="";
                                        } else if (payloadRow.get(columnName) != null) {
                                            clonedPayloadRow.set(columnName, payloadRow.get(columnName));
                                        }
                                    }
                                    cloneConfigDO.addRow(clonedPayloadRow);
                                }
                            }
                        }
                    }
                    }

                }
            }
        }
    }

    @Override
    public JSONObject DOToJSONObject(DataObject dataObject, int configId) throws SyMException {

        JSONObject response = new JSONObject();

        try {

            // An empty DataObject returns an empty JSONObject.
            if (!dataObject.isEmpty()) {

                ConfigRetriever.getInstance();

                String tableName = "URLFilter";

                if (tableName != null && !tableName.isEmpty()) {

                    Iterator iterator = dataObject.getRows(tableName);

                    String columnName = null;
                    Object columnValue = null;

                    while (iterator.hasNext()) {

                        Row payloadRow = (Row) iterator.next();

                        List columns = payloadRow.getColumns();

                        // Each URLFilter row builds its own JSON object, and response is replaced
                        // on each pass. With several rows, the last one iterated is returned.
                        JSONObject temp = new JSONObject();

                        for (int i = 0; i < columns.size(); i++) {

                            columnName = (String) columns.get(i);
                            columnValue = payloadRow.get(columnName);

                            // Null columns are left out of the JSON entirely rather than written
                            // as null.
                            if (columnName == null || columnValue == null) {
                                continue;
                            }

                            temp.put(columnName, columnValue);
                                if (columnName.equalsIgnoreCase("CONFIG_DATA_ITEM_ID")) {

                                    // Rules are fetched for the CONFIG_DATA_ITEM_ID of the
                                    // ConfigDataItem row that getRow returns, and their
                                    // rule_execution_order is lowercased before it is returned.
                                    temp.put("rules_json", new RuleCalculator().getRuleJSONForConfigData((Long) dataObject.getRow("ConfigDataItem").get("CONFIG_DATA_ITEM_ID")));
                                    String replace = temp.getJSONObject("rules_json").getString("rule_execution_order").toLowerCase();
                                    temp.getJSONObject("rules_json").put("rule_execution_order", replace);
                                }
                            // Outside SAS, a stored logo path is cut back to the file ID folder.
                            // For example, data\custom_logo\42\custom_logo.png splits on
                            // backslashes into four parts, and the second to last, 42, is
                            // returned. A path with no backslash yields one part, so the full
                            // value written earlier stays in place.
                            if(columnName.equalsIgnoreCase("CUSTOM_LOGO_PATH") && !CustomerInfoUtil.isSAS()) {                                                                                                                                  
                                String logo_path = (String) columnValue; 
                                if(!logo_path.equalsIgnoreCase("--")) {
                                    String[] urlSplit = logo_path.split("\\\\");
                                    if(urlSplit.length > 1) {
                                        temp.put(columnName, urlSplit[urlSplit.length -2]);
                                    }
                                } else {
                                    temp.put(columnName, columnValue);
                                }                                                            
                            }    

                        }

                        response = temp;

                    }

                }

            }

        } catch (Exception exp) {

            logger.log(Level.SEVERE, null, exp);

            throw new SyMException(1002, exp.getCause());
        }

        return response;

    }

}
