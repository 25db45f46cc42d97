// Stands in for the host's usage evaluator store: one JSON file per module under <server.home>/metrack.
package com.me.devicemanagement.framework.server.factory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class EvaluatorAPI {

    private static File file(String module) {
        return new File(System.getProperty("server.home") + File.separator + "metrack", module + ".json");
    }

    /** The module's stored JSON; empty when nothing was stored for it. */
    public synchronized JSONObject getJSONFromFileForModule(String module) {
        File f = file(module);
        try {
            return f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + f, e);
        }
    }

    /** Replaces the module's stored JSON. */
    public synchronized void updateJSONToFileForModule(String module, JSONObject json) {
        File f = file(module);
        try {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + f, e);
        }
    }
}
