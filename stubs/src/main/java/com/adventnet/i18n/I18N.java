// Stands in for the host's message lookup: the text from a properties bundle on the classpath that has the key, else the key.
package com.adventnet.i18n;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18N {

    /** The bundles searched, in order (base names on the classpath). */
    private static final String[] BUNDLES = { "BrowserSecurityResources", "HostResources" };

    private static List<ResourceBundle> bundles;

    private static synchronized List<ResourceBundle> bundles() {
        if (bundles == null) {
            bundles = new ArrayList<>();
            for (String name : BUNDLES) {
                try {
                    bundles.add(ResourceBundle.getBundle(name));
                } catch (MissingResourceException e) {
                    // a bundle that is not shipped is skipped
                }
            }
        }
        return bundles;
    }

    public static String getMsg(String key, Object... args) {
        for (ResourceBundle b : bundles()) {
            if (b.containsKey(key)) {
                String text = b.getString(key);
                return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
            }
        }
        return key;
    }

    public static String getMsg(String key, String arg) {
        return getMsg(key, new Object[] { arg });
    }
}
