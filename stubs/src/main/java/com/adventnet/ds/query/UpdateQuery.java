// Stands in for the host's UPDATE query type.
package com.adventnet.ds.query;

public interface UpdateQuery extends Query {

    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);
}
