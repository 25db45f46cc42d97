// Stands in for the host's data object: rows grouped by table, with the changes to write.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

public interface DataObject extends Cloneable {

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName, Row related) throws DataAccessException;

    Iterator getRows(String tableName) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;

    Iterator getRows(String tableName, Row related) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    boolean isEmpty();

    boolean containsTable(String tableName);

    int size(String tableName);

    List getTableNames() throws DataAccessException;

    void merge(DataObject other) throws DataAccessException;

    void append(DataObject other) throws DataAccessException;

    Object clone();
}
