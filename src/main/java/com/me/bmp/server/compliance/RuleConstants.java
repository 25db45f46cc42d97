/*
 * Integer codes shared by the compliance classes for rule statuses, the parent rule type, browser
 * sub-rule bits and the CRTICAL_* levels.
 */
package com.me.bmp.server.compliance;

public class RuleConstants {

    /**
     * ComplianceDataPopulator combines COMPLIANT and NON_COMPLIANT with bitwise AND; YET_TO_CHECK
     * is -1 with all bits set, so ANDing it leaves the other status unchanged.
     */
    public static final int COMPLIANT = 1;
    public static final int NON_COMPLIANT = 0;
    public static final int YET_TO_CHECK = -1;
    public static final int NOT_APPLICABLE = 5;
    public static final int PARENT_RULE = 200;
    /**
     * Sub-rule types are bit flags and the combined constants are their sums, e.g.
     * SUB_RULE_CHROME_IE_EDGE = 1 + 2 + 4 = 7 and SUB_RULE_CHROMIUM_EDGE_CHROME = 1 + 16 = 17.
     */
    public static final int SUB_RULE_CHROME = 1;
    public static final int SUB_RULE_IE = 2;
    public static final int SUB_RULE_EDGE = 4;
    public static final int SUB_RULE_CHROME_IE = 3;
    public static final int SUB_RULE_CHROME_EDGE = 5;
    public static final int SUB_RULE_IE_EDGE = 6;
    public static final int SUB_RULE_FIREFOX = 8;
    public static final int SUB_RULE_CHROMIUM_EDGE = 16;
    public static final int SUB_RULE_CHROMIUM = 32;
    public static final int SUB_RULE_ULAA = 64;
    public static final int SUB_RULE_CHROMIUM_EDGE_CHROME = 17;
    public static final int SUB_RULE_CHROME_IE_EDGE = 7;
    public static final int SUB_RULE_CHROME_IE_EDGE_FIREFOX = 15;
    public static final int RULE_CATEGORY_GROUP = 5000;
    
    public static final int CRTICAL_HIGH = 15;
    public static final int CRTICAL_MEDIUM = 10;
    public static final int CRTICAL_LOW = 5;
}
