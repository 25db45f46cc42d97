// Stands in for the host's registry of an add-on: reads what the add-on names in bsp-registrations.properties.
package com.me.devicemanagement.onpremise.start;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class HostRegistrations {

    private static Properties props;

    public static synchronized Properties get() {
        if (props == null) {
            props = new Properties();
            try (InputStream in = HostRegistrations.class.getClassLoader().getResourceAsStream("bsp-registrations.properties")) {
                props.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read bsp-registrations.properties", e);
            }
        }
        return props;
    }

    public static String value(String key) {
        return get().getProperty(key);
    }

    /** The comma-separated values of the key; empty when it is not set. */
    public static List<String> list(String key) {
        List<String> values = new ArrayList<>();
        String v = value(key);
        if (v != null) {
            for (String s : v.split(",")) {
                if (!s.trim().isEmpty()) {
                    values.add(s.trim());
                }
            }
        }
        return values;
    }

    /** The keys that start with the prefix, without it. */
    public static List<String> keys(String prefix) {
        List<String> keys = new ArrayList<>();
        for (String k : get().stringPropertyNames()) {
            if (k.startsWith(prefix)) {
                keys.add(k.substring(prefix.length()));
            }
        }
        return keys;
    }
}
