/*
 * Declares the steps for handling an extension package and provides shared defaults: pulling named
 * files out of the package archive, building the package's HTTPS download URL, and reading its
 * manifest. The methods talk through one JSONObject. unzipAndCopyFile reads zip_path,
 * crx_dest_folder and files_to_be_copied, and writes a key named after the first file plus
 * _file_name. handleManifestJSON reads those keys as manifest_file_name and messages_file_name,
 * and stores the trimmed manifest fields under manifest.
 */
package com.me.bmp.server.extension.crxhandler;

import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.webclient.settings.SettingsUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface ExtensionProcessor {

    JSONObject preProcessExtension(JSONObject jsonObject);

    JSONObject processExtensionPack(JSONObject jsonObject);

    void unzipAndCopyFiles(JSONObject jsonObject);

    /**
     * Extracts the named entries from zip_path into crx_dest_folder, then records where the first
     * one should be.
     */
    default void unzipAndCopyFile(JSONObject json) {
       String fileName="";
       String destFolder="";
        
       try{
        fileName = json.getString("zip_path");
        destFolder = json.getString("crx_dest_folder");
        // Several names are joined by the literal $split$: "a.json$split$b/c.json" gives two
        // names.
        String[] files = json.getString("files_to_be_copied").split("\\$split\\$");      
        String[] arguments = new String[6 + files.length];
        arguments[1] = "e";
        arguments[2] = "-aoa";
        arguments[3] = "-o" + FileSystems.getDefault().getPath(destFolder).normalize().toAbsolutePath().toString();
        arguments[4] = FileSystems.getDefault().getPath(fileName).normalize().toAbsolutePath().toString();
        for (int i = 0; i < files.length; ++i) {
            arguments[5 + i] = files[i];
        }
        arguments[5 + files.length] = "-r";
        ApiFactoryProvider.getZipUtilAPI().unzip(fileName, destFolder, true, false, files);
        // Only the first name sets a key: its last path part before the first dot, plus
        // _file_name. "_locales/en/messages.json" gives messages_file_name =
        // destFolder/messages.json, whether or not that file was extracted.
        json.put(arguments[5].substring(arguments[5].lastIndexOf(47) + 1).split("\\.")[0] + "_file_name", destFolder + File.separator + arguments[5].substring(arguments[5].lastIndexOf(47) + 1));
       }catch (JSONException ex){
               Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, null, ex);
       }
    }

    /**
     * Builds https, then host:port, then /bsp/client-data/<customer>/ManagedExtensions/<id>. Host
     * and port come from the first DCServerInfo row.
     */
    default String constructServerUrl(String collection_id) throws Exception {
        String url = "/bsp/client-data/" + CustomerInfoUtil.getInstance().getCustomerId() + "/ManagedExtensions/" + collection_id;
        String fqdn = String.valueOf(DBUtil.getFirstValueFromDBWithOutCriteria("DCServerInfo", "SERVER_FQDN"));
        String port = String.valueOf(DBUtil.getFirstValueFromDBWithOutCriteria("DCServerInfo", "SERVER_PORT"));
        // When NAT is configured, its address and HTTPS port replace both database values.
        if (SettingsUtil.isNATConfigured()) {
            Properties props = ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
            fqdn = String.valueOf(props.get("NAT_ADDRESS"));
            port = String.valueOf(props.get("NAT_HTTPS_PORT"));
        }
        url = "https://" + fqdn + ":" + port + url;
        return url;
    }

    default void handleManifestJSON(JSONObject json) {
        InputStream in = null;
        InputStream i18nStream = null;
        try {
            in = ApiFactoryProvider.getFileAccessAPI().readFile(json.getString("manifest_file_name"));
            String manifestJSON;
            // Drops any characters before the first '{'. Text with no '{' ends up as an empty
            // string, which then fails to parse.
            for (manifestJSON = IOUtils.toString(in); manifestJSON.length() > 0 && manifestJSON.charAt(0) != '{'; manifestJSON = manifestJSON.substring(1)) {
                // skip any leading characters before the JSON object
            }
            // The first parse, into the project's JSONObject type, is used for reading fields. The
            // second, an org.json object, is returned with the added keys.
            JSONObject manifestJSONObject = new com.me.bmp.util.JSONObject(manifestJSON);
            JSONObject manifestResult = new JSONObject(manifestJSON);
            String name = manifestJSONObject.getString("name");
            String description = manifestJSONObject.optString("description", "--");
            String shortName = manifestJSONObject.optString("short_name", name);
            // A name like __MSG_appName__ marks a localized string. The en and en_US message files
            // are requested, but only the first one's path is recorded.
            if (name.matches("__MSG_[a-zA-z0-9]*__")) {
                json.put("files_to_be_copied", "_locales/en/messages.json$split$_locales/en_US/messages.json");
                this.unzipAndCopyFile(json);
                String filename = json.getString("messages_file_name");
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(filename)) {
                    i18nStream = ApiFactoryProvider.getFileAccessAPI().readFile(filename);
                    String i18nMessage;
                    for (i18nMessage = IOUtils.toString(i18nStream); i18nMessage.length() > 0 && i18nMessage.charAt(0) != '{'; i18nMessage = i18nMessage.substring(1)) {
                      // skip any leading characters before the JSON object
                    }
                    JSONObject messageJSON = new com.me.bmp.util.JSONObject(i18nMessage);
                    // For "__MSG_appName__", start is 6 and end is 13, which gives "appName". The
                    // lookup ignores key case and takes that entry's message.
                    int start = name.lastIndexOf("__MSG_") + 6;
                    int end = name.lastIndexOf("__");
                    name = name.substring(start, end);
                    name = ((JSONObject) JSONUtil.getFirstValueIgnoreCase(messageJSON, name)).getString("message");
                    end = description.lastIndexOf("__");
                    if (description.matches("__MSG_[a-zA-z0-9]*__")) {
                        description = description.substring(start, end);
                        description = ((JSONObject) JSONUtil.getFirstValueIgnoreCase(messageJSON, description)).getString("message");
                    }
                    end = shortName.lastIndexOf("__");
                    if (shortName.matches("__MSG_[a-zA-z0-9]*__")) {
                        shortName = shortName.substring(start, end);
                        shortName = ((JSONObject) JSONUtil.getFirstValueIgnoreCase(messageJSON, shortName)).getString("message");
                    }
                }
            }
            JSONArray permission = manifestJSONObject.optJSONArray("permissions");
            JSONArray optionalPermissions = manifestJSONObject.optJSONArray("optional_permissions");
            // With no own permissions, the optional list is used as it is and may be null.
            // Otherwise optional entries are added to the end of permissions.
            if (permission == null || permission.length() == 0) {
                permission = optionalPermissions;
            } else if (optionalPermissions != null && optionalPermissions.length() > 0) {
                for (int i = 0; i < optionalPermissions.length(); ++i) {
                    permission.put(optionalPermissions.get(i));
                }
            }
            int lowerlimit = 0;
            int upperlimit = name.length();
            // Name and short name are cut to 99 characters and description to 499. For example, a
            // 120-character name keeps its first 99.
            upperlimit = ((upperlimit < 99) ? upperlimit : 99);
            name = name.substring(lowerlimit, upperlimit);
            // Keeps letters, marks, numbers, punctuation, separators, format and surrogate
            // characters, and whitespace. Anything else, such as symbols, is removed from the
            // description before line breaks are stripped.
            String characterFilter = "[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]";
            description = description.replaceAll(characterFilter, "").replace("\n", "").replace("\r", "").trim();
            upperlimit = description.length();
            upperlimit = ((upperlimit < 499) ? upperlimit : 499);
            description = description.substring(lowerlimit, upperlimit);
            upperlimit = shortName.length();
            upperlimit = ((upperlimit < 99) ? upperlimit : 99);
            shortName = shortName.substring(lowerlimit, upperlimit);
            manifestResult.put("ExtensionName", name);
            manifestResult.put("Version", manifestJSONObject.getString("version"));
            manifestResult.put("Description", description);
            manifestResult.put("Permissions", permission);
            manifestResult.put("UpdateUrl", manifestJSONObject.optString("update_url"));
            // org.json drops a key whose value is null, so a missing homepage_url leaves
            // HomepageUrl out, and null permissions leave Permissions out.
            manifestResult.put("HomepageUrl", manifestJSONObject.optString("homepage_url", null));
            manifestResult.put("ShortName", shortName);
            // Only the first key of the icons object, in its iteration order, is used. If icons is
            // missing or not an object, icon_path becomes "--".
            Object icon_path = manifestJSONObject.opt("icons");
            if (icon_path != null && icon_path instanceof JSONObject) {
                JSONObject icondetails = (JSONObject) icon_path;
                Iterator keys = icondetails.keys();
                if (keys.hasNext()) {
                    String keyname = (String) keys.next();
                    String iconPath = icondetails.getString(keyname);
                    manifestResult.put("icon_path", iconPath);
                }
            } else {
                manifestResult.put("icon_path", "--");
            }
            json.put("manifest", manifestResult);
        } catch (Exception ex) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, " *** Exception occurred in handleManifestJSON method *** - Critical *** ", ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex2) {
                    Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, " *** IOException while closing the inputStream *** ", ex2);
                }
            }
            if (i18nStream != null) {
                try {
                    i18nStream.close();
                } catch (IOException ex2) {
                    Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, " *** IOException while closing the inputStream *** ", ex2);
                }
            }
        }
    }
}
