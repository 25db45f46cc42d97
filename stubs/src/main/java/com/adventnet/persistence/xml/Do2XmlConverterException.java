// Stands in for the host's error while turning a data object into XML.
package com.adventnet.persistence.xml;

public class Do2XmlConverterException extends Exception {

    public Do2XmlConverterException(String message, Throwable cause) {
        super(message, cause);
    }
}
