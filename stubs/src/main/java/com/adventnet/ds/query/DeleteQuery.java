// Stands in for the host's DELETE query type.
package com.adventnet.ds.query;

public interface DeleteQuery extends Query {

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);
}
