// Stands in for the host's arithmetic column: two operands joined by an operator.
package com.adventnet.ds.query;

import java.util.List;

public class Operation extends Column {

    public enum operationType {
        ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/");

        private final String symbol;

        operationType(String symbol) {
            this.symbol = symbol;
        }
    }

    private final operationType operation;
    private final Object left;
    private final Object right;

    Operation(operationType operation, Object left, Object right) {
        this.operation = operation;
        this.left = left;
        this.right = right;
    }

    @Override
    protected String expression(List<Object> params) throws QueryConstructionException {
        return "(" + operand(left, params) + " " + operation.symbol + " " + operand(right, params) + ")";
    }
}
