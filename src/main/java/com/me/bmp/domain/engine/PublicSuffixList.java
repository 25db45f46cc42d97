package com.me.bmp.domain.engine;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Public suffix and registrable domain of a host name, after the rules of the public suffix list
 * (plain rules, "*." wildcard rules and "!" exception rules). The list is read once from the class
 * path. There is no default rule: a host whose last label no rule names has no public suffix, and
 * both lookups answer null for it.
 */
public class PublicSuffixList {

    private static Logger logger = Logger.getLogger("BMPInventoryLogger");

    private static final String LIST_RESOURCE = "mozilla/public-suffix-list.txt";

    private static PublicSuffixList instance = null;

    private final Set<String> rules = new HashSet<String>();
    // "*.ck" is kept as "ck", "!www.ck" as "www.ck".
    private final Set<String> wildcardRules = new HashSet<String>();
    private final Set<String> exceptionRules = new HashSet<String>();

    public static synchronized PublicSuffixList getInstance() {
        if (instance == null) {
            instance = new PublicSuffixList();
        }
        return instance;
    }

    private PublicSuffixList() {
        InputStream in = PublicSuffixList.class.getClassLoader().getResourceAsStream(LIST_RESOURCE);
        if (in == null) {
            logger.log(Level.SEVERE, "Public suffix list {0} is not on the class path", LIST_RESOURCE);
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("//")) {
                    continue;
                }
                // A rule ends at the first white space.
                String rule = line.split("\\s")[0].toLowerCase(Locale.ROOT);
                if (rule.startsWith("!")) {
                    exceptionRules.add(rule.substring(1));
                } else if (rule.startsWith("*.")) {
                    wildcardRules.add(rule.substring(2));
                } else {
                    rules.add(rule);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while reading the public suffix list", ex);
        }
    }

    /**
     * The public suffix of the host, for example "co.uk" for "www.example.co.uk", or null when no
     * rule matches. A host that is itself a public suffix is returned whole.
     */
    public String getPublicSuffix(String host) {
        String[] labels = getLabels(host);
        int count = getSuffixLabelCount(labels);
        return count < 0 ? null : join(labels, labels.length - count);
    }

    /**
     * The public suffix with the one label before it, for example "example.co.uk" for
     * "www.example.co.uk". Null when the host has no public suffix or is one.
     */
    public String getRegistrableDomain(String host) {
        String[] labels = getLabels(host);
        int count = getSuffixLabelCount(labels);
        if (count < 0 || count >= labels.length) {
            return null;
        }
        return join(labels, labels.length - count - 1);
    }

    private String[] getLabels(String host) {
        if (host == null) {
            return new String[0];
        }
        String name = host.trim();
        if (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }
        return name.isEmpty() ? new String[0] : name.split("\\.", -1);
    }

    /**
     * Number of trailing labels the prevailing rule covers, or -1 when none matches. Candidates are
     * tried from the longest; at each length an exception rule wins over the others.
     */
    private int getSuffixLabelCount(String[] labels) {
        if (labels.length == 0) {
            return -1;
        }
        String[] names;
        try {
            // Rules are written in Unicode, so punycode labels are compared in their Unicode form.
            names = IDN.toUnicode(join(labels, 0), IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT).split("\\.", -1);
        } catch (IllegalArgumentException ex) {
            names = join(labels, 0).toLowerCase(Locale.ROOT).split("\\.", -1);
        }
        if (names.length != labels.length) {
            names = join(labels, 0).toLowerCase(Locale.ROOT).split("\\.", -1);
        }
        for (int i = 0; i < names.length; i++) {
            String candidate = join(names, i);
            if (exceptionRules.contains(candidate)) {
                return names.length - i - 1;
            }
            if (rules.contains(candidate) || (i + 1 < names.length && wildcardRules.contains(join(names, i + 1)))) {
                return names.length - i;
            }
        }
        return -1;
    }

    private String join(String[] labels, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < labels.length; i++) {
            if (i > from) {
                sb.append('.');
            }
            sb.append(labels[i]);
        }
        return sb.toString();
    }
}
