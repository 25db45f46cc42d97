// Stands in for the host's transaction manager: begin binds one connection to the thread until commit or rollback.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

class HostTransactionManager implements TransactionManager {

    private final ThreadLocal<Boolean> rollbackOnly = new ThreadLocal<>();

    public void begin() throws SystemException {
        if (RelationalAPI.getInstance().getTransactionConnection() != null) {
            throw new SystemException("A transaction is already running on this thread");
        }
        try {
            Connection conn = RelationalAPI.getInstance().openRawConnection();
            conn.setAutoCommit(false);
            RelationalAPI.getInstance().bindTransaction(conn);
            rollbackOnly.remove();
        } catch (SQLException e) {
            throw new SystemException(e.getMessage());
        }
    }

    private void end(boolean commit) throws SystemException {
        Connection conn = RelationalAPI.getInstance().getTransactionConnection();
        if (conn == null) {
            throw new IllegalStateException("No transaction on this thread");
        }
        try {
            if (commit && rollbackOnly.get() == null) {
                conn.commit();
            } else {
                conn.rollback();
            }
            conn.setAutoCommit(true);
            conn.close();
        } catch (SQLException e) {
            throw new SystemException(e.getMessage());
        } finally {
            RelationalAPI.getInstance().bindTransaction(null);
            rollbackOnly.remove();
        }
    }

    public void commit() throws SystemException {
        end(true);
    }

    public void rollback() throws SystemException {
        end(false);
    }

    public void setRollbackOnly() {
        rollbackOnly.set(Boolean.TRUE);
    }

    public int getStatus() {
        return RelationalAPI.getInstance().getTransactionConnection() == null ? Status.STATUS_NO_TRANSACTION : Status.STATUS_ACTIVE;
    }

    public Transaction getTransaction() {
        return null;
    }

    public void resume(Transaction transaction) {
    }

    public void setTransactionTimeout(int seconds) {
    }

    public Transaction suspend() {
        return null;
    }
}
