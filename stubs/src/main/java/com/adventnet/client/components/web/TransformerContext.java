// Stands in for the host's cell context: one cell of a view's row, its column, the row's other values and the
// attributes the cell is rendered with (VALUE, TRIMMED_VALUE, PAYLOAD).
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class TransformerContext {

    private final ViewContext viewContext;
    private final JSONObject column;
    private final Map<String, Object> row;
    private final HashMap renderedAttributes = new HashMap();

    /** The row's values are keyed by their column aliases in upper case. */
    public TransformerContext(ViewContext viewContext, JSONObject column, Map<String, Object> row) {
        this.viewContext = viewContext;
        this.column = column;
        this.row = row;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    /** The column's definition in the view. */
    public JSONObject getColumnConfiguration() {
        return column;
    }

    /** The column's alias, for example "Resource.NAME". */
    public String getPropertyName() {
        return column.getString("name");
    }

    public Object getPropertyValue() {
        return getAssociatedPropertyValue(getPropertyName());
    }

    /** The value of another column of the same row, by its alias. */
    public Object getAssociatedPropertyValue(String alias) {
        return row.get(alias.toUpperCase(Locale.ROOT));
    }

    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }
}
