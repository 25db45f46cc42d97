// Stands in for the host's XML helpers: checks a document the add-on is about to write.
package com.me.devicemanagement.framework.utils;

import com.adventnet.iam.security.SecurityUtil;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;

import org.xml.sax.helpers.DefaultHandler;

public class XMLUtils {

    /** Parses the bytes with a builder that refuses document type declarations; a document that is not well-formed throws. */
    public static void validateXML(byte[] xml) throws Exception {
        DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        builder.parse(new ByteArrayInputStream(xml));
    }
}
