// Stands in for the host's query base type: a query that renders itself as SQL with ? parameters.
package com.adventnet.ds.query;

import java.util.List;

public interface Query extends Cloneable {

    String toSQL(List<Object> params) throws QueryConstructionException;
}
