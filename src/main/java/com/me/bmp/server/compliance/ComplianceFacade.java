/*
 * Turns request JSON into calls on ComplianceProfileHandler and ComplianceDataRetriever for
 * compliance summaries, category summaries, rule lists and per-device results. Each method first
 * resolves the requested profile id, or the default profile, to a compliance id with
 * getComplianceIdForProfileID. Most of them log failures and return an empty or null result
 * instead of throwing. getNetworkCategDetails puts a per-login cache in front of
 * getNetworkCategDetailsInfo, and the rule and device methods first translate a browser id into a
 * sub-rule type bit.
 */
package com.me.bmp.server.compliance;

import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.compliance.profile.ComplianceProfileHandler;
import com.me.bmp.server.constants.BMPConstants;
import com.me.bmp.server.factory.ComplianceCacheFactoryProvider;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.cache.MapCacheInterface;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceFacade {
    Logger complianceLogger = Logger.getLogger("ComplianceEngineLogger");

    /**
     * this method is used to get device network details health summary
     * @param json JSONObject
     * @return JSONObject
     */
    public JSONObject getNetworkDetails(JSONObject json) {
        JSONObject networkDetailsJSON = new JSONObject();
        try {
            // The default profile is looked up on every call, since Java evaluates the optLong
            // fallback argument even when compliance_id is present.
            Long complianceID = json.optLong("compliance_id", new ComplianceProfileHandler().getDefaultComplianceProfile());
            // Request ids are profile ids, and the retriever is given the compliance id they map
            // to.
            complianceID = new ComplianceProfileHandler().getComplianceIdForProfileID(complianceID);
            JSONObject requestJSON = new JSONObject();
            requestJSON.put("category_type", RuleConstants.RULE_CATEGORY_GROUP);
            requestJSON.put("compliance_id", complianceID);
            networkDetailsJSON = new ComplianceDataRetriever().getComplianceRulesDetails(requestJSON);
        } catch (JSONException ex) {
            complianceLogger.log(Level.SEVERE, null, ex);
        } catch (Exception e) {
            complianceLogger.log(Level.SEVERE, null, e);
        }
        // After a logged error this is still the empty JSONObject created at the start.
        return networkDetailsJSON;
    }
    
    /**
     * this method is used to get device network category details health summary
     * @param json JSONObject
     * @return JSONObject
     */
    public JSONObject getNetworkCategDetails(JSONObject json) {
        JSONObject networkDetailsJSON = new JSONObject();
        // Caching applies only when the cache factory reports it enabled; otherwise every call
        // computes the result directly.
        if(ComplianceCacheFactoryProvider.getComplianceCacheFactory().getComplianceCacheInfo()){
            try{
                Object networkDetailsObj = null;
                String cacheKey = "BSP_COMPLIANCE";
                Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                if(loginID != null){
                    // Entries are per login and per requested id; for example, login 42 asking for
                    // compliance_id 7 uses key "42_7". The key holds the profile id before
                    // mapping, or the default profile when none is given.
                    String mapKey = loginID + "_" + json.optLong("compliance_id", new ComplianceProfileHandler().getDefaultComplianceProfile());
                    networkDetailsObj = ((MapCacheInterface)CacheAccess.getMapImpl().OrgCache.key(cacheKey)).get(mapKey);
                    if(BSPUtil.isStringValid(String.valueOf(networkDetailsObj))){
                        // The cache holds the JSON as a string and each hit parses a new
                        // JSONObject, so callers cannot alter the cached copy.
                        networkDetailsJSON = new JSONObject(networkDetailsObj.toString());
                    }else{
                        complianceLogger.log(Level.INFO, "BSP Compliance Cache is empty, so retrieving value from DB");
                        // On a miss the result is computed and stored in string form, including an
                        // empty result produced after a logged error.
                        networkDetailsJSON = this.getNetworkCategDetailsInfo(json);
                        ((MapCacheInterface)CacheAccess.getMapImpl().OrgCache.key(cacheKey)).put(mapKey, networkDetailsJSON.toString());
                    }
                }else{
                    complianceLogger.log(Level.WARNING, "Login ID is null, so not storing in cache");
                    // Without a login id there is no per-user key, so the result is computed but
                    // not cached.
                    networkDetailsJSON = this.getNetworkCategDetailsInfo(json);
                }
            }catch(Exception ex){
                // A cache failure after the computation still returns the computed JSON because it
                // was already assigned; a failure before it returns the empty object.
                complianceLogger.log(Level.WARNING,"Exception in getNetworkCategDetails", ex);
            }
        }else{
            networkDetailsJSON = this.getNetworkCategDetailsInfo(json);
        }
        return networkDetailsJSON;
    }
    
    /**
     * Uncached computation behind getNetworkCategDetails, with the same id resolution as
     * getNetworkDetails; the request also carries the id as a one-element compliance_ids array for
     * getComplianceCategoryDetails.
     */
    private JSONObject getNetworkCategDetailsInfo(JSONObject json) {
        JSONObject networkDetailsJSON = new JSONObject();
        try {
            Long complianceID = json.optLong("compliance_id", new ComplianceProfileHandler().getDefaultComplianceProfile());
            complianceID = new ComplianceProfileHandler().getComplianceIdForProfileID(complianceID);
            JSONArray complianceIDs = new JSONArray();
            complianceIDs.put(complianceID);
            JSONObject requestJSON = new JSONObject();
            requestJSON.put("compliance_ids", complianceIDs);
            requestJSON.put("category_type", RuleConstants.RULE_CATEGORY_GROUP);
            requestJSON.put("compliance_id", complianceID);
            networkDetailsJSON = new ComplianceDataRetriever().getComplianceCategoryDetails(requestJSON);
        } catch (JSONException ex) {
            complianceLogger.log(Level.SEVERE, null, ex);
        } catch (Exception e) {
            complianceLogger.log(Level.SEVERE, null, e);
        }
        return networkDetailsJSON;
    }

    /**
     * this method is used to get the rule details for the compliance provided from the request
     * @param json JSONObject
     * @return JSONObject
     */
    public JSONObject getRulesDetails(JSONObject json) {
        JSONObject networkDetailsJSON = new JSONObject();
        try {
            // compliance_id is required here: getLong throws when it is absent, and the method
            // then logs and returns an empty object.
            Long complianceID = json.getLong("compliance_id");
            Long browser_id = json.optLong("browser_id", -1L);
            complianceID = new ComplianceProfileHandler().getComplianceIdForProfileID(complianceID);
            JSONObject requestJSON = new JSONObject();
            requestJSON.put("compliance_id", complianceID);
            int type = -1;
            if (browser_id != -1) { //-1 for overall rules summary page
                // Browser ids map to single sub-rule bits from RuleConstants. The explicit ids are
                // tested before the CHROMIUM_BASED_BROWSERS set, so ids 1 to 5 never reach the set
                // check; an id matching none leaves type at -1, which is still sent as rule_type.
                if (browser_id == 1L) {
                    type = RuleConstants.SUB_RULE_CHROME;
                } else if (browser_id == 3L) {
                    type = RuleConstants.SUB_RULE_IE;
                } else if (browser_id == 4L) {
                    type = RuleConstants.SUB_RULE_EDGE;
                } else if (browser_id == 2L) {
                    type = RuleConstants.SUB_RULE_FIREFOX;
                }else if(browser_id == 5L){
                    type = RuleConstants.SUB_RULE_CHROMIUM_EDGE;
                }
                else if(browser_id == 1024L || BMPConstants.CHROMIUM_BASED_BROWSERS.contains(browser_id)){
                    type = RuleConstants.SUB_RULE_CHROMIUM;
                }
                else if (browser_id == 31L) {
                    type = RuleConstants.SUB_RULE_ULAA;
                }
                requestJSON.put("rule_type", type);
                // The return value is discarded, so this call matters only through the requestJSON
                // it is given, which is then passed on to getRulesSummaryDetails.
                new ComplianceDataRetriever().getApplicableRuleIdsForRuleTypes(requestJSON);
            }
            networkDetailsJSON = new ComplianceDataRetriever().getRulesSummaryDetails(requestJSON);
        } catch (JSONException ex) {
            complianceLogger.log(Level.SEVERE, null, ex);
        } catch (Exception e) {
            complianceLogger.log(Level.SEVERE, null, e);
        }
        return networkDetailsJSON;
    }

    /**
     * this method is used to get all rule details for the compliance profile
     * @param json JSONObject
     * @return JSONArray
     * @throws Exception 
     */
    public JSONArray getAllRulesForCompliance(JSONObject json) throws Exception {
        JSONArray rules = null;
        try {
            // optLong gives 0 when compliance_id is absent, and that 0 is mapped like any other
            // profile id.
            Long complianceID = json.optLong("compliance_id");
            complianceID = new ComplianceProfileHandler().getComplianceIdForProfileID(complianceID);
            // The caller's JSON is changed in place: compliance_id now holds the mapped id, and
            // the same object goes to both calls below.
            json.put("compliance_id", complianceID);
            // Its return value is ignored; it runs on the same json object before
            // getAllRulesDetails.
            new ComplianceProfileHandler().getRuleIDSForComplianceID(json);
            rules = new ComplianceDataRetriever().getAllRulesDetails(json);
        } catch (JSONException ex) {
            // Only JSONException is caught here, giving a null result; other exceptions reach the
            // caller.
            complianceLogger.log(Level.SEVERE, null, ex);
        }
        return rules;
    }

    /**
     * this method is used to get the device level compliance details
     * @param json JSONObject
     * @return JSONArray
     */
    public JSONArray getComplianceDetails(JSONObject json) {
        JSONArray requestJSON = null;
        
        try {
            Long deviceID = json.optLong("device_id");
            // An absent "complianc_id" gives 0, which selects the default profile below.
            Long complianceID = json.optLong("complianc_id");
            Long browserId = json.optLong("browser_id");
            JSONObject browserJSON = new JSONObject();
            // This rule_type is overwritten below with the mapped sub-rule type.
            browserJSON.put("rule_type", browserId);
            int type = -1;
            if (browserId == 1L) {
                type = RuleConstants.SUB_RULE_CHROME;
            } else if (browserId == 3L) {
                type = RuleConstants.SUB_RULE_IE;
            } else if (browserId == 4L) {
                type = RuleConstants.SUB_RULE_EDGE;
            } else if (browserId == 2L) {
                type = RuleConstants.SUB_RULE_FIREFOX;
            }else if(browserId == 5L){
                type = RuleConstants.SUB_RULE_CHROMIUM_EDGE;
            }
            else if(browserId == 1024L || BMPConstants.CHROMIUM_BASED_BROWSERS.contains(browserId)){
                type = RuleConstants.SUB_RULE_CHROMIUM;
            }
            else if (browserId == 31L) {
                type = RuleConstants.SUB_RULE_ULAA;
            }
            browserJSON.put("rule_type", type);
            // Unlike in getRulesDetails, an unmapped browser id (type -1) skips the sub-rule
            // lookup.
            if (type != -1) {
                new ComplianceDataRetriever().getApplicableRuleIdsForRuleTypes(browserJSON);
            }
            List<Long> list = new ArrayList<>();
            // optLong returns a primitive, so deviceID is never null; only a device id of 0
            // (absent) is kept out of the list, and deviceIdsInScope then receives an empty list.
            if (deviceID == null || deviceID != 0) {
                list.add(deviceID);
            }
            JSONArray complianceArray = new JSONArray();
            // A compliance id of 0 (absent) falls back to the default profile; either way the
            // array holds a single id.
            if (complianceID != null && complianceID == 0) {
                complianceArray.put(new ComplianceProfileHandler().getDefaultComplianceProfile());
            } else {
                complianceArray.put(complianceID);
            }
            //validates that the device belongs to the customer
            BSPUtil.getInstance().validateDeviceCustomerMapping(Arrays.asList(deviceID));
            // Devices outside the RBCAUtil scope get an empty array, which differs from the null
            // returned after a logged error.
            if (RBCAUtil.getInstance().deviceIdsInScope(list)) {
                json.put("device_id", deviceID);
                JSONArray complianceIDArray = new JSONArray();
                for (int i = 0; i < complianceArray.length(); i++) {
                    // Each profile id is mapped to its compliance id, and the cast expects the
                    // array element to be a Long.
                    complianceIDArray.put(new ComplianceProfileHandler().getComplianceIdForProfileID(((Long)complianceArray.get(i))));
                }
                json.put("compliance_ids", complianceIDArray);
                // Takes whatever sub_rule_ids the lookup left in browserJSON; when it is absent,
                // optJSONArray gives null and org.json's put with null leaves sub_rules out.
                json.put("sub_rules", browserJSON.optJSONArray("sub_rule_ids"));
                requestJSON = new ComplianceDataRetriever().getCompllianceDetailsForDevice(json);
            } else {
                requestJSON = new JSONArray();
            }
        } catch (JSONException ex) {
            complianceLogger.log(Level.SEVERE, null, ex);
        } catch (APIException e) {
            // APIException is rethrown so it reaches the caller, rather than being logged like
            // other errors.
            throw e;
        } catch (Exception e) {
            complianceLogger.log(Level.SEVERE, null, e);
        }
        return requestJSON;
    }
}
