// Stands in for the host's ZipUtilAPI: extracts named entries of a zip file.
package com.me.devicemanagement.framework.server.factory;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtilAPI {

    private static final Logger LOGGER = Logger.getLogger("ZipUtilLogger");

    /**
     * Extracts the entries named in files (all entries when none is named) into destFolder, with
     * their folders when keepPaths is set and else flat; an existing file is replaced only when
     * overwrite is set. Entries that would land outside destFolder are skipped. Answers whether
     * any entry was extracted; a zip that cannot be read answers false.
     */
    public boolean unzip(String zipFile, String destFolder, boolean overwrite, boolean keepPaths, String... files) {
        List<String> names = files == null ? Arrays.asList() : Arrays.asList(files);
        boolean extracted = false;
        try (ZipFile zip = new ZipFile(zipFile)) {
            File dest = new File(destFolder).getCanonicalFile();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName().replace('\\', '/').replaceFirst("^\\./", "");
                if (entry.isDirectory() || (!names.isEmpty() && !names.contains(name) && !names.contains("/" + name))) {
                    continue;
                }
                File target = new File(dest, keepPaths ? name : name.substring(name.lastIndexOf('/') + 1)).getCanonicalFile();
                if (!target.toPath().startsWith(dest.toPath()) || (target.exists() && !overwrite)) {
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                extracted = true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot unzip " + zipFile, e);
        }
        return extracted;
    }
}
