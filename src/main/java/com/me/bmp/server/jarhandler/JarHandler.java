/*
 * Builds and signs a deployment rule set jar. createJar packs one file into a new jar, and signJar
 * runs the JDK jarsigner tool on the jar in a collection directory, so signing follows once the
 * jar exists there. Both methods act only on paths whose canonical form lies under the server's
 * client-data directory and wrap failures in a RuntimeException.
 */
package com.me.bmp.server.jarhandler;

import com.me.bmp.server.javarulesmanager.keystore.JRMKeyStoreHandler;
import com.me.bmp.server.util.BSPMetaDataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.tika.Tika;
import org.json.JSONObject;

public class JarHandler {

	/**
	 * @param jrmDetails
	 * creates a new jar of deployment rule set
	 */

	public void createJar(JSONObject jrmDetails){

		FileOutputStream fout = null;
		JarOutputStream jarOut = null;
		FileInputStream in = null;

		try{

			String jarLocation = jrmDetails.getString("jar_file");
			// Canonical paths resolve dot segments and links, so the prefix checks compare real
			// locations against the client-data folder under server.home.
			String ClientDataFilePath = new File(System.getProperty("server.home")).getCanonicalPath() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "bsp" + File.separator + "client-data";
			String whiteListPath = ClientDataFilePath;
			if(new File(jarLocation).getCanonicalPath().startsWith(whiteListPath)){
				fout = new FileOutputStream(jarLocation);
				jarOut = new JarOutputStream(fout);
			}
			File file = new File(jrmDetails.getString("jar_file_name"));
			byte[] data = new byte[1024];
			// The entry takes the source file's base name and its modification time.
			JarEntry entry = new JarEntry(file.getName());
			entry.setTime(file.lastModified());
			jarOut.putNextEntry(entry);
			if(file.getCanonicalPath().startsWith(whiteListPath)){
				in = new FileInputStream(file);
				Tika tikaDetector = new Tika();
				String type = tikaDetector.detect(in);
				// Only content Tika detects as application/xml is copied; any other type leaves
				// the entry empty.
				if(type.equalsIgnoreCase("application/xml")){
					// detection consumed the stream, so it is reopened for copying
					in.close();
					in = new FileInputStream(file);
					while (true){
						// Copies in chunks of up to 1024 bytes until read returns no data.
						int nRead = in.read(data, 0, data.length);
						if (nRead <= 0)
							break;
						jarOut.write(data, 0, nRead);
					}
				}
			}
		}catch(Exception e){
			throw new RuntimeException(e);
		} finally{
			// Closes the input, then the jar stream, then the file stream; errors while closing
			// are ignored.
			try {
				if (in != null) in.close();
				if (jarOut != null) jarOut.close();
				if (fout != null) fout.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * @param jrmDetails
	 * Signs the Jar using java inbuilt jarsigner cmd
	 */
	public void signJar(JSONObject jrmDetails){

		try{
			String collectionFile = BSPMetaDataUtil.getInstance().getCollnDirFullPath(jrmDetails.getLong("CUSTOMER_ID"), jrmDetails.getLong("COLLECTION_ID")) + File.separator+"DeploymentRuleSet.jar";
			String ClientDataFilePath = new File(System.getProperty("server.home")).getCanonicalPath() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "bsp" + File.separator + "client-data";
			String whiteListPath = ClientDataFilePath;
			if(new File(collectionFile).getCanonicalPath().startsWith(whiteListPath)){
				// The same password from JRMKeyStoreHandler opens both store and key, the alias is
				// JavaRulesManagerCert, and the jar is signed in place.
				ProcessBuilder pbuilder = new ProcessBuilder("jarsigner","-sigalg","SHA256withRSA", "-keystore", JRMKeyStoreHandler.getKeyStoreLocation(), "-storepass", JRMKeyStoreHandler.getKeyPass(), "-keypass", JRMKeyStoreHandler.getKeyPass(), collectionFile, "JavaRulesManagerCert");
				Process process = pbuilder.start();
				process.waitFor();
				// waitFor blocks until jarsigner ends; a nonzero exit code becomes an exception.
				if (process.exitValue() != 0) throw new IllegalStateException("jarsigner exited with code " + process.exitValue());
			}
		}catch(Exception ex){
			// Restores the interrupt flag before wrapping, so callers can still see the
			// interruption.
			if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
			throw new RuntimeException(ex);
		}
	}
}
