package com.me.bmp.server.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each payload kind (CONFIG_ID) to its label, the table holding its settings and the form bean
 * that saves and reads them. The label is the payload type the agents know, and it is also the key
 * of the payload in the profile API.
 */
public class ConfigRetriever {

    private static final String BEAN_PACKAGE = "com.me.bmp.webclient.formbean.";
    private static final String DEFAULT_BEAN = BEAN_PACKAGE + "BMPDefaultFormBean";

    public static HashMap<Integer, String> tablemapper = new HashMap<Integer, String>();
    static HashMap<Integer, String> labelmapper = new HashMap<Integer, String>();
    static HashMap<Integer, String> beanmapper = new HashMap<Integer, String>();
    private static ConfigRetriever retriever = null;

    static {
        // Chrome, Chromium and the Chromium based browsers share the Chrome settings tables
        addBrowserConfigs("CHROME", 64000, 64006);
        add(64005, "CHROME_URL_ACCESS_POLICY", "ChromeURLAccessPolicy", null);
        addBrowserConfigs("CHROMIUM", 64400, 64405);
        addBrowserConfigs("ULAA", 64450, 64455);
        add(64408, "CHROMIUM_BOOKMARK_MANAGEMENT_PAYLOAD", "BookmarkConfigurations", "BMPBookmarkFormBean");
        add(64458, "ULAA_BOOKMARK_MANAGEMENT_PAYLOAD", "BookmarkConfigurations", "BMPBookmarkFormBean");
        add(64600, "BOOKMARK_MANAGEMENT_PAYLOAD", "BookmarkConfigurations", "BMPBookmarkFormBean");
        add(64901, "CHROMIUM_EDGE_CONTENT_URL_POLICY", "ChromeURLSpecificContentRestriction", null);
        add(64902, "CHROMIUM_EDGE_SECURITY_RESTRICTION_FOR_URLS_PAYLOAD", "ChromeURLSpecificSecurityRestriction", null);
        add(64903, "CHROMIUM_EDGE_USER_SIGN_IN_POLICY", "ChromeSigninPolicy", "BMPBrowserSignInFormBean");
        add(64904, "CHROMIUM_EDGE_BOOKMARK_MANAGEMENT_PAYLOAD", "BookmarkConfigurations", "BMPBookmarkFormBean");
        add(64905, "CHROMIUM_EDGE_PROXY_PAYLOAD", "ChromeProxySettings", null);
        add(64906, "CHROMIUM_EDGE_HOMEPAGE_POLICY", "ChromeHomePageRestrictions", "BMPHomePageFormBean");
        add(64908, "CHROMIUM_EDGE_URL_ACCESS_POLICY", "ChromeURLAccessPolicy", null);
        add(64909, "CHROMIUM_EDGE_LEGACY_POLICY", "ChromeLegacyPolicy", "BMPLegacyFormBean");
        // Internet Explorer and the earlier Edge
        add(64051, "IE_ZONES_PAYLOAD", "IEZonesSettings", null);
        add(64052, "IE_SECURITY_PAYLOAD", "IESecuritySettings", null);
        add(64053, "IE_LOCKDOWN_PAYLOAD", "IELockDownSettings", null);
        add(64055, "IE_ADDON_PAYLOAD", "IEAddOnSettings", null);
        add(64700, "IE_AUTOCOMPLETE_PAYLOAD", "IEAutoCompleteSettings", null);
        add(64075, "EDGE_CONTENT_PAYLOAD", "EdgeContentRestriction", null);
        add(64076, "EDGE_SECURITY_PAYLOAD", "EdgeSecurityRestriction", null);
        // Firefox
        add(64300, "FIREFOX_URL_ACCESS_POLICY", "FirefoxURLAccessPolicy", null);
        add(64301, "FIREFOX_HOMEPAGE_POLICY", "FirefoxHomePageRestrictions", null);
        add(64302, "FIREFOX_PROXY_PAYLOAD", "FirefoxProxySettings", null);
        add(64303, "FIREFOX_CONTROLPANEL_PAYLOAD", "FirefoxControlPanelSettings", null);
        add(64304, "FIREFOX_ADDITIONAL_POLICY", "FirefoxContentRestriction", null);
        add(64305, "FIREFOX_CONTENT_URL_POLICY", "FirefoxURLSpecificContentRestriction", null);
        add(64306, "FIREFOX_LEGACY_POLICY", "FirefoxLegacyPolicy", null);
        add(64307, "FIREFOX_SIGN_IN_POLICY", "FirefoxSigninPolicy", "BMPBrowserSignInFormBean");
        // Payloads for every browser
        add(64121, "DEFAULT_EXTENSION_PAYLOAD", "DefaultExtensionSettings", null);
        add(64151, "APPLICATION_GAURD_PAYLOAD", "DefenderConfigDataItemRelation", "BMPDefenderAppGaurdFormBean");
        add(64200, "THREAT_PREVENTION_PAYLOAD", "ThreatPrevention", null);
        add(64201, "DATA_LEAKAGE_PAYLOAD", "DataLeakagePolicy", null);
        add(64800, "CONTENT_RESTRICTION_PAYLOAD", "ContentRestriction", "BSPContentRestrictionFormBeam");
        add(64900, "DEFAULT_BROWSER_PAYLOAD", "DefaultBrowser", null);
        add(64950, "URL_FILTER_PAYLOAD", "URLFilter", "BMPURLFilterFormBean");
        add(64960, "MANAGED_BROWSER_PAYLOAD", "ManagedBrowserSettings", null);
        // The one payload kind of the browser router, Java rules manager and web sandboxing profiles,
        // numbered as their profile type. Router and rule set rows are keyed by the item, not through
        // CONFIG_DATA_ITEM_ID, so they have no table here (BMPConfigUtil joins them).
        add(64011, "BROWSER_ROUTER_PAYLOAD", null, "BMPBrowserRouterFormBean");
        add(64012, "JRM_PAYLOAD", null, "BMPJavaRulesManagerFormBean");
        add(64210, "WEB_SANDBOXING_PAYLOAD", "WebSandBoxingConfigRel", "BMPWebSandBoxingFormBean");
        // The one payload kind of extension distribution (profile types 64020 to 64022, one kind for
        // every browser) and of add-on management profiles, numbered as their first profile type.
        add(64020, "EXTENSIONS", "ExtensionDistributionConfigRel", "BMPExtensionFormBean");
        add(64025, "ADD_ON_MANAGEMENT", "AddOnConfigDataItemRel", "BMPAddOnManagementFormBean");
    }

    /**
     * The settings kinds of a Chrome-like browser: five numbered from base, then proxy, sign-in and
     * legacy numbered from proxy (Chrome has its URL access kind between the two runs).
     */
    private static void addBrowserConfigs(String browser, int base, int proxy) {
        add(base, browser + "_HOMEPAGE_POLICY", "ChromeHomePageRestrictions", "BMPHomePageFormBean");
        add(base + 1, browser + "_SECURITY_POLICY", "ChromeSecurityRestriction", null);
        add(base + 2, browser + "_SECURITY_RESTRICTION_FOR_URLS_PAYLOAD", "ChromeURLSpecificSecurityRestriction", null);
        add(base + 3, browser + "_CONTENT_POLICY", "ChromeContentRestriction", null);
        add(base + 4, browser + "_CONTENT_URL_POLICY", "ChromeURLSpecificContentRestriction", null);
        add(proxy, browser + "_PROXY_PAYLOAD", "ChromeProxySettings", null);
        add(proxy + 1, browser + "_USER_SIGN_IN_POLICY", "ChromeSigninPolicy", "BMPBrowserSignInFormBean");
        add(proxy + 2, browser + "_LEGACY_POLICY", "ChromeLegacyPolicy", "BMPLegacyFormBean");
    }

    private static void add(int configId, String label, String tableName, String bean) {
        labelmapper.put(configId, label);
        tablemapper.put(configId, tableName);
        beanmapper.put(configId, bean == null ? DEFAULT_BEAN : BEAN_PACKAGE + bean);
    }

    public static ConfigRetriever getInstance() {
        if (retriever == null) {
            retriever = new ConfigRetriever();
        }
        return retriever;
    }

    /** The form bean class of the payload kind; kinds without a bean of their own use the default one. */
    public static String getBeanName(int configId) {
        String bean = beanmapper.get(configId);
        return bean == null ? DEFAULT_BEAN : bean;
    }

    /** The payload kind of a label, compared without case; -1 for an unknown label. */
    public static int getConfigID(String label) {
        for (Map.Entry<Integer, String> entry : labelmapper.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(label)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    static String getLabel(int configId) {
        return labelmapper.get(configId);
    }

    /** The preference domain a Mac profile payload of this kind configures. */
    public static String getPayloadForIOS(int configId) {
        if ((configId >= 64051 && configId < 64100) || (configId >= 64901 && configId <= 64909)) {
            return "com.microsoft.Edge";
        } else if (configId >= 64300 && configId < 64400) {
            return "org.mozilla.firefox";
        } else if (configId >= 64450 && configId < 64500) {
            return "com.primeum.Browser";
        } else if (configId >= 64400 && configId < 64450) {
            return "org.chromium.Chromium";
        }
        return "com.google.Chrome";
    }
}
