// Stands in for the host's CSVException.
package com.me.devicemanagement.framework.server.exception;

public class CSVException extends Exception {

    public CSVException() {
        super();
    }

    public CSVException(String message) {
        super(message);
    }
}
