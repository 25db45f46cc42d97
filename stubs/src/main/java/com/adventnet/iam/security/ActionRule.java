// Stands in for the host's URL rule: the roles a request needs and the rule's custom attributes (auth-handler, ...).
// The rules are the add-on's settings in security-rules.txt: one rule a line, a path pattern then name=value
// attributes (roles=A,B auth-handler=...); methods=GET,... limits a rule to those HTTP methods. The first rule that
// matches the request's method and path wins.
package com.adventnet.iam.security;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ActionRule {

    private static List<ActionRule> rules;
    private final Pattern pattern;
    private final Map<String, String> attributes = new HashMap<>();

    ActionRule(Pattern pattern) {
        this.pattern = pattern;
    }

    private static synchronized List<ActionRule> rules() {
        if (rules == null) {
            rules = new ArrayList<>();
            try (InputStream in = ActionRule.class.getClassLoader().getResourceAsStream("security-rules.txt")) {
                if (in != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith("#")) {
                            continue;
                        }
                        String[] parts = line.split("\\s+");
                        ActionRule rule = new ActionRule(Pattern.compile(parts[0]));
                        for (int i = 1; i < parts.length; i++) {
                            int eq = parts[i].indexOf('=');
                            rule.attributes.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
                        }
                        rules.add(rule);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read security-rules.txt", e);
            }
        }
        return rules;
    }

    /** The first rule whose pattern matches the path and whose methods hold the method; a rule with no attributes when none does. */
    public static ActionRule forRequest(String method, String path) {
        for (ActionRule rule : rules()) {
            String methods = rule.attributes.get("methods");
            if (rule.pattern.matcher(path).matches() && (methods == null || Arrays.asList(methods.split(",")).contains(method))) {
                return rule;
            }
        }
        return new ActionRule(Pattern.compile(".*"));
    }

    public String getCustomAttribute(String name) {
        return attributes.get(name);
    }

    /** The roles of the rule, or null when it names none. */
    public String[] getRoles() {
        String roles = attributes.get("roles");
        return roles == null || roles.isEmpty() ? null : roles.split(",");
    }
}
