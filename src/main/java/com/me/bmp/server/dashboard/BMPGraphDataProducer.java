/*
 * Builds dashboard chart data for browser management: a list of graph entries for default
 * browsers, and a dial-style array for extensions that hold dangerous permissions. The shared
 * instance is created on the first call to getInstance and reused after that. Each method builds a
 * request, calls a facade, and reshapes the JSON it gets back into what the chart expects.
 * Failures are logged instead of thrown, so callers only ever see null or empty results.
 */
package com.me.bmp.server.dashboard;

import com.me.bmp.server.browser.BrowserFacade;
import com.me.bmp.server.permissions.PermissionFacade;
import com.me.dc.common.api.utils.I18N;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.smp.common.dashboard.SMPGraphUtil;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BMPGraphDataProducer
{

  private static Logger logger = Logger
      .getLogger("DashboardLogger");
  private static BMPGraphDataProducer bmpGraphDataProducer = null;

  private BMPGraphDataProducer() {
  }

  public static BMPGraphDataProducer getInstance() {
    if (bmpGraphDataProducer == null) {
      bmpGraphDataProducer = new BMPGraphDataProducer();
    }
    return bmpGraphDataProducer;
  }

  /**
   * Returns null, not an empty list, when no browser has a positive default count or when the
   * fetch fails, so callers must check for null. Colors come from an index that only goes up for
   * included entries: for browsers A(0), B(3), C(2), B gets color 0 and C gets color 1.
   */
  public LinkedList<GraphEntry> getDefaultBrowsersData() {
    logger.info("BMPGraphDataProducer - getDefaultBrowsersData() method invoked");
    int index = 0;
    LinkedList<GraphEntry> graphEntries = null;
    // The minimal request is {"msg_header":{"filters":{}}}, so no filter narrows the browser list.
    JSONObject dummyObject = new JSONObject();
    JSONObject msgHeader = new JSONObject();
    JSONObject filters = new JSONObject();
    msgHeader.put("filters", filters);
    dummyObject.put("msg_header", msgHeader);

    try {
      JSONArray defaultBrowsersData = new BrowserFacade().getBrowserList(dummyObject);

      graphEntries = new LinkedList<>();
      for (Object browserObject : defaultBrowsersData) {
        // Each element is parsed again from its string form, whatever JSON type it arrived as.
        JSONObject jsonObject = new JSONObject(browserObject.toString());
        int count = jsonObject.has("default_browser_count") ? jsonObject.getInt("default_browser_count") : 0;
        //we will not send the other browsers, for which the default browser count = 0
        if (count > 0){
          GraphEntry graphEntry = new GraphEntry();
          graphEntry.setName(jsonObject.getString("browser_name"));
          graphEntry.setLabel(jsonObject.getString("browser_name"));
          graphEntry.setValue((long) count);
          graphEntry.setColor(SMPGraphUtil.getInstance().getColorFromColorMap(index++));
          // The drill-down link passes browser_type as browserId with params=setAsDefault.
          graphEntry.setActionLink("#/uems/browser/inventory/browsers/details/computers?browserId=" + jsonObject.getInt("browser_type") + "&params=setAsDefault");
          graphEntries.add(graphEntry);
        }
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception while fetching the linkedlist<graphentry> :", e);
      graphEntries = null;
    }
    // An empty list is turned into null so it matches the failure case.
    if((graphEntries != null) && (graphEntries.isEmpty())){
      graphEntries = null;
    }
    return graphEntries;
  }

  /**
   * Returns an empty array on failure or when no extension is flagged. Otherwise it holds two
   * elements: [label, count, link] and then total_extensions. The count is the number of distinct
   * extension ids across all dangerous permissions: ids [a,b] and [b,c] give 3.
   */
  public JSONArray getHarmfulExtensionsData() {
    logger.info("BMPGraphDataProducer - getHarmfulExtensionsData() invoked");
    JSONArray resultArray = new JSONArray();
    try {
      JSONObject responseObject = new PermissionFacade().getDangerousPermissions(new JSONObject());
      JSONArray dangerousPermissionsArray = responseObject.getJSONArray("dangerous_permission");
      // The set removes duplicates, so an extension flagged by several permissions is counted
      // once.
      Set extensionIdSet = new HashSet();
      for (Object dangerousPermissionObj : dangerousPermissionsArray) {
        JSONObject jsonObject = new JSONObject(dangerousPermissionObj.toString());
        JSONArray extensionIdsArray = jsonObject.has("extension_ids") ? jsonObject.getJSONArray("extension_ids") : new JSONArray();
        for (Object extensionId : extensionIdsArray) {
          extensionIdSet.add(extensionId);
        }
      }

      int count = extensionIdSet.size();
      if(count > 0) {
        String displayKey = I18N.getMsg("bmp.common.MALICIOUS_EXTENSION_COUNT");
        String link = "#/uems/browser/inventory/browseraddon/extensions/list?malicious_extensions=true";
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(0, displayKey);
        jsonArray.put(1, count);
        jsonArray.put(2, link);
        resultArray.put(jsonArray);
        // If total_extensions is missing, getInt throws after the first element was added, so the
        // caught result holds only the label/count/link triple.
        resultArray.put(responseObject.getInt("total_extensions"));
      }
    }
    catch(Exception e){
      logger.log(Level.SEVERE, "Exception while fetching the harmful extensions data :", e);
    }
    return resultArray;
  }
}
