package com.me.bmp.webclient.viewcontroller;

import com.adventnet.client.view.web.ViewContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the SQL views: the view's SQL names variables as ${NAME}, and each is replaced by the text
 * getVariableValue gives for it. The base knows no variables; a variable without a value becomes the
 * condition (1=1).
 */
public class BSPEmberSqlViewController {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z_]+)\\}");

    public String getSQLString(ViewContext viewCtx) {
        Matcher matcher = VARIABLE.matcher(viewCtx.getModel().getViewConfiguration().getString("sql"));
        StringBuffer sql = new StringBuffer();
        while (matcher.find()) {
            String value = getVariableValue(viewCtx, matcher.group(1));
            matcher.appendReplacement(sql, Matcher.quoteReplacement(value == null ? "(1=1)" : value));
        }
        matcher.appendTail(sql);
        return sql.toString();
    }

    public String getVariableValue(ViewContext viewCtx, String variableName) {
        return null;
    }
}
