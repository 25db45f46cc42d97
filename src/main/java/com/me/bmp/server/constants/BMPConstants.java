package com.me.bmp.server.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Browser constants. Browser ids: 1 Chrome, 2 Firefox, 3 Internet Explorer, 4 Edge, 5 Edge
 * (Chromium), 31 Ulaa, 1024 other Chromium-based browsers.
 */
public class BMPConstants {

    /** Browser ids handled as generic Chromium-based browsers. */
    public static final List<Long> CHROMIUM_BASED_BROWSERS = Collections.unmodifiableList(Arrays.asList(1024L));
}
