// Stands in for the host's REST controller registry: add-ons add suppliers of their controller classes under a name,
// and the REST application asks for them.
package com.me.ems.framework.common.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class JerseyControllerLoader {

    private static final JerseyControllerLoader INSTANCE = new JerseyControllerLoader();
    private final Map<String, List<Supplier>> suppliers = new LinkedHashMap<>();

    public static JerseyControllerLoader getInstance() {
        return INSTANCE;
    }

    public synchronized void addControllerClasses(String providerName, Supplier[] controllerSuppliers) {
        List<Supplier> list = suppliers.computeIfAbsent(providerName, k -> new ArrayList<>());
        for (Supplier s : controllerSuppliers) {
            list.add(s);
        }
    }

    /** Every controller class the suppliers registered under the name give. */
    public synchronized List<Class<?>> getControllerClasses(String providerName) {
        List<Class<?>> classes = new ArrayList<>();
        for (Supplier s : suppliers.getOrDefault(providerName, new ArrayList<>())) {
            Object got = s.get();
            if (got instanceof Class) {
                classes.add((Class<?>) got);
            } else if (got instanceof Class[]) {
                for (Class<?> c : (Class<?>[]) got) {
                    classes.add(c);
                }
            } else if (got instanceof Iterable) {
                for (Object c : (Iterable<?>) got) {
                    classes.add((Class<?>) c);
                }
            }
        }
        return classes;
    }

    public synchronized List<String> getProviderNames() {
        return new ArrayList<>(suppliers.keySet());
    }
}
