// Stands in for the host's file access: reads and writes files by path.
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.InputStream;
import java.util.HashMap;

public interface FileAccessAPI {

    void writeFile(String fileName, byte[] data) throws Exception;

    InputStream readFile(String fileName) throws Exception;

    InputStream getInputStream(String fileName) throws Exception;

    boolean isFileExists(String fileName);

    boolean createDirectory(String directory) throws Exception;

    boolean deleteFile(String fileName) throws Exception;

    void copyFile(String source, String destination) throws Exception;

    boolean copyFileWithResponse(String source, String destination) throws Exception;

    String getFileName(String filePath);

    long getFileSize(String fileName) throws Exception;

    byte[] readImageContentAsArray(String fileName) throws Exception;

    String constructFileURL(HashMap details) throws Exception;
}
