// Stands in for the host's default cell renderer: a column shows only to users holding one of its roles, and a
// cell shows its value, trimmed to the column's length when it has one.
package com.me.devicemanagement.framework.webclient.authorization;

import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.List;

public class RolecheckerTransformer {

    public boolean canRenderColumn(TransformerContext tableContext) throws Exception {
        return checkIfColumnRendererable(tableContext);
    }

    /** True when the column names no roles ("roles" in its definition) or the user holds one of them. */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        String roles = tableContext.getColumnConfiguration().optString("roles", "");
        if (roles.isEmpty()) {
            return true;
        }
        List<String> held = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
        for (String role : roles.split(",")) {
            if (held.contains(role.trim())) {
                return true;
            }
        }
        return false;
    }

    public void renderCell(TransformerContext tableContext) throws Exception {
        HashMap attributes = tableContext.getRenderedAttributes();
        Object value = tableContext.getPropertyValue();
        attributes.put("VALUE", value);
        int trim = tableContext.getColumnConfiguration().optInt("trim", 0);
        if (trim > 0 && value instanceof String && ((String) value).length() > trim) {
            attributes.put("TRIMMED_VALUE", ((String) value).substring(0, trim) + "...");
        }
    }
}
