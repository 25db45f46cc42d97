// Stands in for the host's error while resolving dynamic values of a data object.
package com.adventnet.persistence.xml;

public class DynamicValueHandlingException extends Exception {

    public DynamicValueHandlingException(String message, Throwable cause) {
        super(message, cause);
    }
}
