package com.me.bmp.server.constants;

/**
 * Profile types and ids the profile code filters on.
 */
public class BMPProfileConstant {

    /** Extension profile types. */
    public static final int[] BSP_EXTENSION_TYPES = { 64020, 64021, 64022 };

    /**
     * Types listed by their own resources (browser router, Java rules, extensions, add-on
     * management, web sandboxing, compliance, the default extension profile), so the browser
     * policy list leaves them out.
     */
    public static final int[] BSP_DEFAULT_PROFILE_EXCLUDE = { 64011, 64012, 64020, 64021, 64022, 64025, 64210, 64500, 64501, 64502, 64510 };

    /** Browsers whose add-ons the add-on management profile manages as Chromium add-ons. */
    public static final Long[] CHROMIUM_ADDONMGMT_SUPPORTED_BROWERS = { 1L, 5L, 31L, 1024L };

    /** Extension permission ids that browsers no longer honour: never configured anew. */
    public static final long[] DEPRECATED_PERMISSION_IDS = { 15L, 22L, 44L, 48L };
}
