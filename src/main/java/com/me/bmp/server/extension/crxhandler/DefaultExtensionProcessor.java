/*
 * Takes a browser extension package, either uploaded or fetched from a store, and stores it.
 * preProcessExtension registers the package, puts the CRX in a per-package folder of the extension
 * repository, and writes a ZIP copy holding only the bytes after the ZIP offset.
 * processExtensionPack then pulls the manifest and icon out of that archive and, for in-house
 * packages, writes update metadata XML. Every step reads from and adds keys to one shared
 * JSONObject (packageId, crx_path, zip_path, manifest and more), so preProcessExtension must run
 * first. For types other than in-house, the CRX and ZIP are deleted at the end.
 */
package com.me.bmp.server.extension.crxhandler;

import com.adventnet.iam.security.SecurityUtil;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.extension.ExtensionHandler;
import com.me.bmp.server.extension.crxdownloader.CrxDownloader;
import com.me.bmp.server.factory.BSPAPIFactoryProvider;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.utils.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DefaultExtensionProcessor implements ExtensionProcessor {

    @Override
    public JSONObject preProcessExtension(JSONObject jsonObject) {
        // A type of "web_store" (any case) downloads the CRX after the package row exists. Any
        // other type uses an already uploaded file found by file_id.
        boolean webstore = jsonObject.getString("type").equalsIgnoreCase("web_store");
        CrxHandler crxHandler = new CrxHandler();
        ExtensionHandler extensionHandler = new ExtensionHandler();
        try {
            // Offset of the ZIP data inside the CRX, set by preprocessCRX on both paths.
            // renameAndCopyCrxToZip writes a ZIP only when the offset is in 1..2097152.
            int zipOffset = -1;
            if (!webstore) {
                String crxFile = null;
                crxFile = BSPUtil.getInstance().getBSPFilePath(jsonObject.getLong("file_id"));
                jsonObject.put("crx_file_path", crxFile);
                zipOffset = crxHandler.preprocessCRX(jsonObject);
                // For uploads, app_id is copied from extension_identifier, which must be in the
                // JSON by this point.
                jsonObject.put("app_id", jsonObject.getString("extension_identifier"));
            }
            // addPackage gets the JSON with the upload path and whatever preprocessCRX added. The
            // id it returns names the package folder.
            Long packageId = extensionHandler.addPackage(jsonObject);
            jsonObject.put("packageId", packageId);
            // A repository path of /repo and an id of 42 give /repo/42 and /repo/42/extension.crx.
            String collnPath = BSPAPIFactoryProvider.getBSPUtilAPI().getExtensionRepoPath() + File.separator + packageId;
            jsonObject.put("collection_path", collnPath);
            String crxPath = collnPath + File.separator + "extension.crx";
            jsonObject.put("crx_path", crxPath);
            if (webstore) {
                CrxDownloader downloader = new CrxDownloader();
                // The downloader gets a new object parsed from the JSON text, so keys it sets on
                // that copy never reach jsonObject.
                downloader.downloadCrx(new com.me.bmp.util.JSONObject(jsonObject.toString()));
                zipOffset = crxHandler.preprocessCRX(jsonObject);
                // app_id must be set by now. If it differs from the requested identifier (ignoring
                // case), the package is rejected with BSP_EXT0001.
                if (!jsonObject.getString("app_id").equalsIgnoreCase(jsonObject.getString("extension_identifier"))) {
                    throw new APIException("BSP_EXT0001");
                }
            }
            else {
                // The upload is copied, not moved, into the package folder under the name
                // extension.crx.
                ApiFactoryProvider.getFileAccessAPI().copyFileWithResponse(BSPUtil.getInstance().getBSPFilePath(jsonObject.getLong("file_id")), crxPath);
            }
            this.renameAndCopyCrxToZip(jsonObject, zipOffset);
            return jsonObject;
        }
        catch (APIException ex) {
            // An APIException is rethrown unchanged so its own status reaches the caller. Any
            // other error is logged and becomes a 500.
            throw ex;
        }
        catch (Exception ex) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, " --------------------  " + ex.getMessage() + " --------------------  ", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, null, ex.getMessage());
        }
    }

    /**
     * Rebuilds the paths from packageId instead of reading crx_path. It writes extension.zip
     * beside extension.crx, then sanitizes it.
     */
    private void renameAndCopyCrxToZip(JSONObject json, int zipOffset) {
        InputStream in = null;
        try {
            boolean webstore = json.getString("type").equalsIgnoreCase("web_store");
            String collnPath = BSPAPIFactoryProvider.getBSPUtilAPI().getExtensionRepoPath() + File.separator + json.getLong("packageId");
            String source = collnPath + File.separator + "extension.crx";
            // For example, /repo/42/extension.crx becomes /repo/42/extension.zip. zip_path is
            // recorded even when no ZIP gets written.
            String dest = source.replace(".crx", ".zip");
            json.put("zip_path", dest);
            String whiteListPath = new File(BSPAPIFactoryProvider.getBSPUtilAPI().getExtensionRepoPath()).getCanonicalPath();
            File collnFile = new File(collnPath);
            // Canonical paths resolve ".." and links, so the folder is created only when it
            // resolves inside the repository root.
            if (collnFile.getCanonicalPath().startsWith(whiteListPath)) {
                collnFile.mkdirs();
            }
            // Both paths must resolve inside the repository. If not, the method returns without
            // writing anything and without an error.
            if (new File(dest).getCanonicalPath().startsWith(whiteListPath) && new File(source).getCanonicalPath().startsWith(whiteListPath)) {
                in = BSPAPIFactoryProvider.getBSPUtilAPI().preprocessCRX(source);
                // With an offset of 593, the first 593 bytes are read and thrown away and the rest
                // is copied. An offset outside the range skips both writing and sanitizing.
                if (zipOffset > 0 && zipOffset <= 2097152) {
                    in.read(new byte[zipOffset]);
                    OutputStream out = new FileOutputStream(dest);
                    byte[] buffer = new byte[1024];
                    int lengthRead;
                    // Copies in 1 KB chunks until read returns a count that is not positive.
                    while ((lengthRead = in.read(buffer)) > 0) {
                        out.write(buffer, 0, lengthRead);
                        out.flush();
                    }
                    out.close();
                    CrxHandler handler = new CrxHandler();
                    handler.zipSanitization(dest, webstore);
                }
            }
        }
        catch (APIException ex) {
            throw ex;
        }
        catch (Exception ex) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, " *** Exception in renameAndCopyCrxToZip method *** ", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, null, ex.getMessage());
        }
        finally {
            // Close failures are only logged, so they do not replace the outcome of the copy.
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (Exception ex) {
                Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, " --------------------  " + ex.getMessage() + " --------------------  ", ex);
            }
        }
    }

    @Override
    public JSONObject processExtensionPack(JSONObject jsonObject) {
        // JSON errors are logged and rethrown. Other errors are logged and swallowed, so the
        // caller may get jsonObject without a manifest.
        try {
            this.unzipAndCopyFiles(jsonObject);
            if (jsonObject.getString("type").equalsIgnoreCase("inhouse")) {
                this.updateExtensionMetaFile(jsonObject);
            }
        }
        catch (JSONException ex) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, " --------------------  " + ex.getMessage() + " --------------------  ", ex);
            throw ex;
        }
        catch (Exception ex) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, " --------------------  " + ex.getMessage() + " --------------------  ", ex);
        }
        finally {
            // Other types lose their CRX and ZIP whether or not extraction worked. In-house
            // packages keep extension.crx, which the update metadata points to.
            if (!jsonObject.getString("type").equalsIgnoreCase("inhouse")) {
                try {
                    this.deleteCrxAndUnzippedFiles(jsonObject);
                }
                catch (Exception ex2) {
                    Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, " --------------------  " + ex2.getMessage() + " --------------------  ", ex2);
                }
            }
        }
        return jsonObject;
    }

    @Override
    public void unzipAndCopyFiles(JSONObject jsonObject) {
        // manifest.json is extracted first, and unzipAndCopyFile records its path under
        // manifest_file_name.
        jsonObject.put("files_to_be_copied", "manifest.json");
        String collnPath = BSPAPIFactoryProvider.getBSPUtilAPI().getExtensionRepoPath() + File.separator + jsonObject.getLong("packageId");
        jsonObject.put("crx_dest_folder", collnPath);
        this.unzipAndCopyFile(jsonObject);
        // If no manifest was extracted, for example because no ZIP was written, the CRX itself is
        // tried as the archive.
        if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(jsonObject.getString("manifest_file_name"))) {
            jsonObject.put("zip_path", collnPath + File.separator + "extension.crx");
            this.unzipAndCopyFile(jsonObject);
        }
        this.handleManifestJSON(jsonObject);
        // handleManifestJSON must have stored manifest by now, otherwise this line throws a
        // JSONException.
        jsonObject.getJSONObject("manifest").put("Id", jsonObject.getString("app_id"));
        // icon_path is taken out of the stored manifest. It is first parsed as a JSON object and
        // its first value is used; if parsing fails, the raw string is used.
        Object imgCopy = jsonObject.getJSONObject("manifest").opt("icon_path");
        jsonObject.getJSONObject("manifest").remove("icon_path");
        String imagePath = "";
        try {
            JSONObject imgJSON = new JSONObject((String) imgCopy);
            Iterator itr = imgJSON.keys();
            if (itr.hasNext()) {
                String key = (String) itr.next();
                imagePath = imgJSON.getString(key);
            }
        }
        catch (Exception ex) {
            if (imgCopy != null) {
                imagePath = (String) imgCopy;
            }
        }
        if (imagePath != null && !imagePath.trim().isEmpty()) {
            jsonObject.put("files_to_be_copied", imagePath);
            // 47 is '/', so only the file name is kept: "icons/icon128.png" gives img_file
            // "icon128.png" and then the key icon128_file_name.
            String imageFile = imagePath.substring(imagePath.lastIndexOf(47) + 1, imagePath.length());
            jsonObject.put("img_file", imageFile);
            this.unzipAndCopyFile(jsonObject);
        }
    }

    /**
     * Builds an update XML with one app element carrying the extension id, the download URL of
     * extension.crx and the manifest Version. It validates the XML and writes it as UpdateMeta.xml
     * in the package folder.
     */
    private void updateExtensionMetaFile(JSONObject extensionDetail) throws Exception {
        DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element gupdate = doc.createElement("gupdate");
        gupdate.setAttribute("xmlns", "http://www.google.com/update2/response");
        gupdate.setAttribute("protocol", "2.0");
        Element app = doc.createElement("app");
        app.setAttribute("appid", extensionDetail.getString("app_id"));
        Element updateCheck = doc.createElement("updatecheck");
        updateCheck.setAttribute("codebase", this.constructServerUrl(String.valueOf(extensionDetail.getLong("package_id"))) + "/extension.crx");
        updateCheck.setAttribute("version", extensionDetail.getJSONObject("manifest").getString("Version"));
        app.appendChild(updateCheck);
        gupdate.appendChild(app);
        doc.appendChild(gupdate);
        TransformerFactory tf = TransformerFactory.newInstance();
        // Empty values block access to external DTDs and stylesheets during the transform.
        tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
        Transformer transformer = tf.newTransformer();
        DOMSource source = new DOMSource(doc);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        StreamResult result = new StreamResult(bos);
        transformer.transform(source, result);
        // The serialized bytes are validated before they are written.
        XMLUtils.validateXML(bos.toString().getBytes());
        ApiFactoryProvider.getFileAccessAPI().writeFile(BSPAPIFactoryProvider.getBSPUtilAPI().getExtensionRepoPath() + File.separator + extensionDetail.getLong("packageId") + File.separator + "UpdateMeta.xml", bos.toString().getBytes());
    }

    /**
     * Deletes the CRX through the file access API and the ZIP directly. The ZIP is deleted only
     * when its canonical path is inside the repository root. Missing keys or missing files are
     * skipped.
     */
    public void deleteCrxAndUnzippedFiles(JSONObject jsonObject) throws Exception {
        FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
        if (jsonObject.has("crx_path")) {
            String crxPath = jsonObject.getString("crx_path");
            if (fileAccessAPI.isFileExists(crxPath)) {
                fileAccessAPI.deleteFile(crxPath);
            }
        }
        if (jsonObject.has("zip_path")) {
            String zipPath = jsonObject.getString("zip_path");
            File extnZip = new File(zipPath);
            String whiteListPath = new File(BSPAPIFactoryProvider.getBSPUtilAPI().getExtensionRepoPath()).getCanonicalPath();
            if (extnZip.getCanonicalPath().startsWith(whiteListPath) && extnZip.exists()) {
                extnZip.delete();
            }
        }
    }
}
