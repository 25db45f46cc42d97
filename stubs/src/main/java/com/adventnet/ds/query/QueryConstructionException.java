// Stands in for the host's error for a query that cannot be built.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {

    public QueryConstructionException(String message) {
        super(message);
    }

    public QueryConstructionException(String message, Throwable cause) {
        super(message, cause);
    }
}
