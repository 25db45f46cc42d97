// Stands in for the host's file access on the local file system; relative paths are under the server home.
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

public class FileSystemAccess implements FileAccessAPI {

    private static File file(String name) {
        File f = new File(name);
        return f.isAbsolute() ? f : new File(System.getProperty("server.home", "."), name);
    }

    public void writeFile(String fileName, byte[] data) throws Exception {
        File f = file(fileName);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        Files.write(f.toPath(), data);
    }

    public InputStream readFile(String fileName) throws Exception {
        return new FileInputStream(file(fileName));
    }

    public InputStream getInputStream(String fileName) throws Exception {
        return readFile(fileName);
    }

    public boolean isFileExists(String fileName) {
        return fileName != null && file(fileName).exists();
    }

    public boolean createDirectory(String directory) {
        return file(directory).mkdirs();
    }

    public boolean deleteFile(String fileName) {
        File f = file(fileName);
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            for (File c : children == null ? new File[0] : children) {
                deleteFile(c.getPath());
            }
        }
        return f.delete();
    }

    public void copyFile(String source, String destination) throws Exception {
        File to = file(destination);
        if (to.getParentFile() != null) {
            to.getParentFile().mkdirs();
        }
        Files.copy(file(source).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public boolean copyFileWithResponse(String source, String destination) {
        try {
            copyFile(source, destination);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getFileName(String filePath) {
        return new File(filePath).getName();
    }

    public long getFileSize(String fileName) {
        return file(fileName).length();
    }

    public byte[] readImageContentAsArray(String fileName) throws Exception {
        return Files.readAllBytes(file(fileName).toPath());
    }

    /** The path of the file the details name (key "path", else the folder and name keys joined). */
    public String constructFileURL(HashMap details) {
        Object path = details.get("path");
        if (path != null) {
            return path.toString();
        }
        return details.get("folder") + File.separator + details.get("fileName");
    }
}
