// Stands in for the host's server certificates: the server's root certificate authority (DMRootCA.crt in the conf
// directory of the web server named in server.home/conf/websettings.conf) and key stores holding a key it certifies,
// all made with the JDK's keytool when absent.
package com.me.devicemanagement.onpremise.webclient.admin.certificate;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertificateUtil {

    private static final Logger LOGGER = Logger.getLogger("CertificateLogger");
    private static final String ROOT_ALIAS = "dmrootca";
    private static CertificateUtil certificateUtil = null;

    public static synchronized CertificateUtil getInstance() {
        if (certificateUtil == null) {
            certificateUtil = new CertificateUtil();
        }
        return certificateUtil;
    }

    /**
     * Replaces the key store at keyStorePath by one holding a new RSA key under alias, certified by the server's
     * root certificate authority, with the root certificate beside it. Store and key share the password.
     */
    public synchronized void generateServerKeystoreFile(String keyStorePath, String alias, String password) throws Exception {
        File rootDir = getRootCADir();
        String rootPass = new String(Files.readAllBytes(new File(rootDir, "DMRootCA.pass").toPath()), StandardCharsets.UTF_8);
        File keyStore = new File(keyStorePath);
        keyStore.getParentFile().mkdirs();
        Files.deleteIfExists(keyStore.toPath());
        File request = new File(keyStore.getParentFile(), alias + ".csr");
        File reply = new File(keyStore.getParentFile(), alias + ".crt");
        try {
            keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA", "-validity", "3650",
                    "-dname", "CN=" + getHostName(), "-keystore", keyStorePath, "-storepass", password, "-keypass", password);
            keytool("-certreq", "-alias", alias, "-keystore", keyStorePath, "-storepass", password, "-file", request.getPath());
            keytool("-gencert", "-alias", ROOT_ALIAS, "-keystore", new File(rootDir, "DMRootCA.p12").getPath(), "-storepass", rootPass,
                    "-infile", request.getPath(), "-outfile", reply.getPath(), "-rfc", "-validity", "3650",
                    "-ext", "KeyUsage:c=digitalSignature,keyEncipherment", "-ext", "ExtendedKeyUsage=serverAuth,codeSigning");
            keytool("-importcert", "-noprompt", "-alias", ROOT_ALIAS, "-file", new File(rootDir, "DMRootCA.crt").getPath(), "-keystore", keyStorePath, "-storepass", password);
            keytool("-importcert", "-alias", alias, "-file", reply.getPath(), "-keystore", keyStorePath, "-storepass", password, "-keypass", password);
            LOGGER.log(Level.INFO, "Key store {0} created for {1}", new Object[]{keyStorePath, alias});
        } finally {
            request.delete();
            reply.delete();
        }
    }

    /** The web server's conf directory, holding the root authority's certificate, its key store and that store's password. */
    private File getRootCADir() throws Exception {
        String serverHome = System.getProperty("server.home");
        File settingsFile = new File(serverHome, "conf" + File.separator + "websettings.conf");
        Properties settings = new Properties();
        if (settingsFile.exists()) {
            try (Reader reader = new FileReader(settingsFile)) {
                settings.load(reader);
            }
        }
        if (settings.getProperty("webserver.name") == null) {
            settings.setProperty("webserver.name", "apache");
            settingsFile.getParentFile().mkdirs();
            try (Writer writer = new FileWriter(settingsFile)) {
                settings.store(writer, "Web server of the host");
            }
        }
        File rootDir = new File(serverHome, settings.getProperty("webserver.name") + File.separator + "conf");
        File rootStore = new File(rootDir, "DMRootCA.p12");
        File rootCert = new File(rootDir, "DMRootCA.crt");
        File rootPass = new File(rootDir, "DMRootCA.pass");
        if (!rootStore.exists() || !rootCert.exists() || !rootPass.exists()) {
            rootDir.mkdirs();
            Files.deleteIfExists(rootStore.toPath());
            String pass = UUID.randomUUID().toString();
            Files.write(rootPass.toPath(), pass.getBytes(StandardCharsets.UTF_8));
            keytool("-genkeypair", "-alias", ROOT_ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA", "-validity", "7300",
                    "-dname", "CN=" + getHostName() + " Root CA", "-ext", "BasicConstraints:c=ca:true", "-ext", "KeyUsage:c=keyCertSign,cRLSign",
                    "-keystore", rootStore.getPath(), "-storetype", "PKCS12", "-storepass", pass);
            keytool("-exportcert", "-rfc", "-alias", ROOT_ALIAS, "-keystore", rootStore.getPath(), "-storepass", pass, "-file", rootCert.getPath());
            LOGGER.log(Level.INFO, "Server root certificate created in {0}", rootDir);
        }
        return rootDir;
    }

    private static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            return "localhost";
        }
    }

    /** Runs the JDK's keytool with the arguments; a non-zero exit throws with keytool's output. */
    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new Exception("keytool " + args[0] + " failed: " + output.trim());
        }
    }
}
