/*
 * Connects the dashboard graph framework to browser-management graphs by sending graph names to
 * BMPGraphDataProducer. Column graphs named default_browser_distribution get default-browser data,
 * and other names fall back to the superclass. Dial graphs wrap the harmful-extension data in a
 * one-element chart array.
 */
package com.me.bmp.server.dashboard;

import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BMPGraphDataProducerImpl extends GraphDataProducer
{

  private static Logger logger = Logger
      .getLogger("DashboardLogger");

  /**
   * Always returns null; no values are supplied for graphs by name here.
   */
  public HashMap<String, Long> getGraphValues(String name,
                                              HashMap hashMap) {
    HashMap<String, Long> data = null;
    return data;
  }

  @Override
  public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameterMap) throws Exception {
    LinkedList<GraphEntry> graphEntries;
    logger.info("BMPGraphDataProducerImpl - getGraphColumnsWithValues invoked");
    switch (graphName) {
      case "default_browser_distribution":
        // May be null when there is no data or the fetch failed.
        graphEntries = BMPGraphDataProducer.getInstance().getDefaultBrowsersData();
        break;
      default:
        graphEntries = super.getGraphColumnsWithValues(graphName, parameterMap);
    }
    return graphEntries;
  }

    /**
     * Output shape is [{"type":"dial","data":[dataArray]}]. For an unknown name dataArray stays
     * empty, giving data [[]]. With 3 flagged extensions out of 40, data is [[[label,3,link],40]].
     */
    public JSONArray getGraphDataForDialMap(String graphName , HashMap parameterMap) throws Exception {
        JSONArray chartDataArray= new JSONArray();
        JSONObject chartObj = new JSONObject();
        chartObj.put("type", "dial");

        JSONArray dataArray= new JSONArray();
        JSONArray dataArrOuter= new JSONArray();

        switch (graphName){
            case "potentially_harmful_extensions":
                dataArray = BMPGraphDataProducer.getInstance().getHarmfulExtensionsData();
                break;
            default:
                break;
        }

        dataArrOuter.put(dataArray);
        chartObj.put("data", dataArrOuter);

        chartDataArray.put(chartObj);
        
        return chartDataArray;
    }
}
