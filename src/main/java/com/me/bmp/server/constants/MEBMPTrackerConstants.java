package com.me.bmp.server.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Names used by the usage tracking: the tracker parameters of the CSV domain import and the modules
 * whose page evaluations are kept.
 */
public class MEBMPTrackerConstants {

    public static final String csvFileTotalImportCount = "bsp_csv_file_total_import_count";
    public static final String csvFileFailedCount = "bsp_csv_file_failed_count";

    /** The modules the evaluator reports, each kept as one JSON of counts. */
    public static final List<String> TRACKED_MODULES = Collections.unmodifiableList(Arrays.asList("Manage_Module", "Agent_Module", "Admin_Module",
            "Compliance_Module", "Insights_Module", "Policies_Module", "General_Module"));
}
