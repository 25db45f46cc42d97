// Stands in for the host's application agents (table MeApplicationAgent), which are not rebuilt: their records only.
package com.manageengine.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

public class MEAgentHandler {

    private static MEAgentHandler instance;

    public static synchronized MEAgentHandler getInstance() {
        if (instance == null) {
            instance = new MEAgentHandler();
        }
        return instance;
    }

    /** The agent's record, its column names as keys; empty when no agent has the name. */
    public JSONObject getMeApplicationAgentByName(String name) throws Exception {
        JSONObject agent = new JSONObject();
        Row row = DataAccess.get("MeApplicationAgent", new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_NAME"), name, 0)).getRow("MeApplicationAgent");
        if (row != null) {
            for (String col : row.getColumns()) {
                agent.put(col, row.get(col));
            }
        }
        return agent;
    }
}
