// Stands in for the host's dashboard helpers: the colours given to chart entries in turn.
package com.me.smp.common.dashboard;

public class SMPGraphUtil {

    private static final String[] COLORS = { "#4E79A7", "#F28E2B", "#E15759", "#76B7B2", "#59A14F", "#EDC948", "#B07AA1", "#FF9DA7", "#9C755F", "#BAB0AC" };
    private static SMPGraphUtil instance;

    public static synchronized SMPGraphUtil getInstance() {
        if (instance == null) {
            instance = new SMPGraphUtil();
        }
        return instance;
    }

    /** The colour of the entry at this index; the colours repeat after the last. */
    public String getColorFromColorMap(int index) {
        return COLORS[index % COLORS.length];
    }
}
