// Stands in for the host's detached result: runs a query and holds its rows after the connection is given back.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class DMDataSetWrapper {

    private final List<Object[]> rows = new ArrayList<>();
    private String[] labels;
    private int cursor = -1;

    public static DMDataSetWrapper executeQuery(Object query) throws Exception {
        DMDataSetWrapper wrapper = new DMDataSetWrapper();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             DataSet ds = RelationalAPI.getInstance().executeQuery((Query) query, conn)) {
            wrapper.labels = new String[ds.getColumnCount()];
            for (int i = 0; i < wrapper.labels.length; i++) {
                wrapper.labels[i] = ds.getColumnName(i + 1);
            }
            while (ds.next()) {
                Object[] row = new Object[wrapper.labels.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = ds.getValue(i + 1);
                }
                wrapper.rows.add(row);
            }
        }
        return wrapper;
    }

    public boolean next() {
        return ++cursor < rows.size();
    }

    public Object getValue(String name) {
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equalsIgnoreCase(name)) {
                return rows.get(cursor)[i];
            }
        }
        return null;
    }

    public Object getValue(int index) {
        return rows.get(cursor)[index - 1];
    }

    public void close() {
    }
}
