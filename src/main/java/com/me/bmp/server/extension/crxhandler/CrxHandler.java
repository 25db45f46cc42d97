package com.me.bmp.server.extension.crxhandler;

import com.me.bmp.server.api.common.APIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Reads extension packages: a CRX (version 2 or 3 header, then a zip) as Chromium browsers sign
 * them, or an XPI (a zip) as Firefox signs them.
 */
public class CrxHandler {

    Logger logger = Logger.getLogger("BMPConfigurationLogger");

    /** An uploaded package may unpack to this many bytes at most. */
    private static final long MAX_UNPACKED_SIZE = 512L * 1024 * 1024;

    /**
     * Reads the package at crx_file_path (an upload) or else crx_path (a download), puts the
     * extension id it is signed for under extension_identifier, and returns the offset at which
     * its zip starts: 0 for an XPI. Anything else is not an extension: BSP_EXT0001.
     */
    public int preprocessCRX(JSONObject json) throws Exception {
        String path = json.has("crx_file_path") ? json.getString("crx_file_path") : json.getString("crx_path");
        byte[] data;
        try (InputStream in = ApiFactoryProvider.getFileAccessAPI().readFile(path)) {
            data = IOUtils.toByteArray(in);
        }
        int zipOffset;
        String extensionId;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            if (data.length > 16 && new String(data, 0, 4, StandardCharsets.US_ASCII).equals("Cr24")) {
                int version = buffer.getInt(4);
                if (version == 2) {
                    // Cr24, version, key length, signature length, key, signature, zip
                    int keyLength = buffer.getInt(8);
                    zipOffset = Math.addExact(16, Math.addExact(keyLength, buffer.getInt(12)));
                    extensionId = toExtensionId(sha256(Arrays.copyOfRange(data, 16, 16 + keyLength)));
                } else if (version == 3) {
                    // Cr24, version, header length, CrxFileHeader (protocol buffer), zip
                    int headerLength = buffer.getInt(8);
                    zipOffset = Math.addExact(12, headerLength);
                    extensionId = getCrx3Id(Arrays.copyOfRange(data, 12, zipOffset));
                } else {
                    throw new APIException("BSP_EXT0001");
                }
                if (zipOffset <= 0 || zipOffset >= data.length) {
                    throw new APIException("BSP_EXT0001");
                }
            } else if (data.length > 4 && data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4) {
                zipOffset = 0;
                extensionId = getXpiId(data);
            } else {
                throw new APIException("BSP_EXT0001");
            }
        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Package " + path + " cannot be read as an extension", ex);
            throw new APIException("BSP_EXT0001");
        }
        if (extensionId == null || extensionId.isEmpty()) {
            throw new APIException("BSP_EXT0001");
        }
        json.put("extension_identifier", extensionId);
        return zipOffset;
    }

    /**
     * Checks the zip cut from a package before its files are used: no entry may point outside the
     * folder it is unpacked in. An uploaded package must also hold manifest.json at its root and
     * unpack to MAX_UNPACKED_SIZE at most. A zip that fails is deleted: BSP_EXT0001.
     */
    public void zipSanitization(String zipPath, boolean webstore) throws Exception {
        boolean valid = true;
        try (ZipFile zip = new ZipFile(zipPath)) {
            long unpackedSize = 0;
            boolean hasManifest = false;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements() && valid) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName().replace('\\', '/');
                valid = !name.startsWith("/") && !name.contains(":") && !Arrays.asList(name.split("/")).contains("..");
                hasManifest |= name.equals("manifest.json");
                unpackedSize += Math.max(entry.getSize(), 0);
            }
            if (!webstore && (!hasManifest || unpackedSize > MAX_UNPACKED_SIZE)) {
                valid = false;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Extension zip " + zipPath + " cannot be read", ex);
            valid = false;
        }
        if (!valid) {
            ApiFactoryProvider.getFileAccessAPI().deleteFile(zipPath);
            throw new APIException("BSP_EXT0001");
        }
    }

    /**
     * The crx_id of the signed header data (field 10000, field 1 inside), else the hash of the
     * first RSA key proof's public key (field 2, field 1 inside).
     */
    private String getCrx3Id(byte[] header) throws Exception {
        byte[] signedData = getProtoField(header, 10000);
        byte[] crxId = signedData == null ? null : getProtoField(signedData, 1);
        if (crxId != null && crxId.length == 16) {
            return toExtensionId(crxId);
        }
        byte[] keyProof = getProtoField(header, 2);
        byte[] publicKey = keyProof == null ? null : getProtoField(keyProof, 1);
        return publicKey == null ? null : toExtensionId(sha256(publicKey));
    }

    /**
     * The first length-delimited field with the number, or null.
     */
    private byte[] getProtoField(byte[] message, int fieldNumber) {
        int[] pos = {0};
        while (pos[0] < message.length) {
            long key = readVarint(message, pos);
            int wireType = (int) (key & 7);
            if (wireType == 2) {
                int length = (int) readVarint(message, pos);
                if (length < 0 || pos[0] + length > message.length) {
                    return null;
                }
                if ((key >>> 3) == fieldNumber) {
                    return Arrays.copyOfRange(message, pos[0], pos[0] + length);
                }
                pos[0] += length;
            } else if (wireType == 0) {
                readVarint(message, pos);
            } else if (wireType == 1 || wireType == 5) {
                pos[0] += wireType == 1 ? 8 : 4;
            } else {
                return null;
            }
        }
        return null;
    }

    private long readVarint(byte[] data, int[] pos) {
        long value = 0;
        for (int shift = 0; pos[0] < data.length && shift < 64; shift += 7) {
            byte b = data[pos[0]++];
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
        }
        return value;
    }

    /**
     * The add-on id of an XPI: the gecko id its manifest gives, else the common name of the
     * certificate Firefox signed it with (META-INF/mozilla.rsa).
     */
    private String getXpiId(byte[] data) throws Exception {
        String signedId = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().equals("manifest.json")) {
                    JSONObject manifest = new com.me.bmp.util.JSONObject(new String(IOUtils.toByteArray(zip), StandardCharsets.UTF_8));
                    JSONObject settings = manifest.has("browser_specific_settings") ? manifest.optJSONObject("browser_specific_settings") : manifest.optJSONObject("applications");
                    JSONObject gecko = settings == null ? null : settings.optJSONObject("gecko");
                    if (gecko != null && gecko.has("id")) {
                        return gecko.getString("id");
                    }
                } else if (entry.getName().equals("META-INF/mozilla.rsa")) {
                    for (Object cert : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(IOUtils.toByteArray(zip)))) {
                        // The add-on's own certificate is the one that is not a CA.
                        if (((X509Certificate) cert).getBasicConstraints() < 0) {
                            for (Rdn rdn : new LdapName(((X509Certificate) cert).getSubjectX500Principal().getName()).getRdns()) {
                                if (rdn.getType().equalsIgnoreCase("CN")) {
                                    signedId = String.valueOf(rdn.getValue());
                                }
                            }
                        }
                    }
                }
            }
        }
        return signedId;
    }

    private byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /**
     * The first 16 bytes as 32 letters: each half-byte 0 to 15 becomes 'a' to 'p'.
     */
    private String toExtensionId(byte[] hash) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            id.append((char) ('a' + ((hash[i] >> 4) & 0xf))).append((char) ('a' + (hash[i] & 0xf)));
        }
        return id.toString();
    }
}
