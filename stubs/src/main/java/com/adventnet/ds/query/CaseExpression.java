// Stands in for the host's CASE column: WHEN criteria THEN value, with an ELSE value.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression extends Column {

    private final List<Object[]> whens = new ArrayList<>();
    private Object elseValue;

    public CaseExpression(String columnAlias) {
        this.columnAlias = columnAlias == null || columnAlias.isEmpty() ? null : columnAlias;
    }

    public void addWhen(Criteria criteria, Object value) {
        whens.add(new Object[] { criteria, value });
    }

    public void elseVal(Object value) {
        this.elseValue = value;
    }

    @Override
    protected String expression(List<Object> params) throws QueryConstructionException {
        StringBuilder sb = new StringBuilder("CASE");
        for (Object[] when : whens) {
            sb.append(" WHEN ").append(((Criteria) when[0]).toSQL(params)).append(" THEN ").append(operand(when[1], params));
        }
        if (elseValue != null) {
            sb.append(" ELSE ").append(operand(elseValue, params));
        }
        return sb.append(" END").toString();
    }
}
