package com.me.bmp.agent;

import static com.me.bmp.agent.AgentTests.column;
import static com.me.bmp.agent.AgentTests.command;
import static com.me.bmp.agent.AgentTests.message;
import static com.me.bmp.agent.AgentTests.profileOn;
import static com.me.bmp.agent.AgentTests.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.bmp.TestServer;
import com.me.devicemanagement.onpremise.start.HostServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AgentMessagesTest {

    private static final String EXT = "SELECT d.IS_ENABLED FROM ResourceToExtensions r JOIN InstalledExtensionDetailsInResource d ON d.RES_TO_EXTN_ID = r.RES_TO_EXTN_ID"
            + " JOIN ExtensionDetails e ON e.EXTENSION_ID = r.EXTENSION_ID WHERE r.MANAGED_RESOURCE_ID = ? ORDER BY e.ID";

    private static long count(String table, long id) throws Exception {
        return ((Number) value("SELECT COUNT(*) FROM " + table + " WHERE MANAGED_RESOURCE_ID = ?", id)).longValue();
    }

    private static JSONObject inventory(String extensionId) {
        return new JSONObject("{\"UserName\":\"alice\",\"BrowserInventory\":{"
                + "\"Browser\":[{\"BrowserType\":1,\"Name\":\"Chrome\",\"Version\":\"120.0.1\"},{\"BrowserType\":2,\"Name\":\"Firefox\",\"Version\":\"121.0\"}],"
                + "\"Extensions\":[{\"Id\":\"" + extensionId + "a\",\"Name\":\"A\",\"Version\":\"1.0\",\"BrowserType\":1,\"Permissions\":[\"tabs\",\"storage\"],\"State\":\"Enabled\"},"
                + "{\"Id\":\"" + extensionId + "b\",\"Name\":\"B\",\"Version\":\"2.0\",\"BrowserType\":2,\"State\":\"Disabled\"}],"
                + "\"Plugins\":[{\"ClsId\":\"{" + extensionId + "}\",\"Name\":\"Java\",\"Version\":\"11.2\",\"Signed\":\"Signed\",\"BrowserType\":3,\"BrowserVersion\":\"11.0\"}],"
                + "\"ChromeSettings\":[{\"BrowserType\":1,\"Content\":{\"Cookies\":1}}],\"DefaultBrowser\":{\"BrowserType\":2}},"
                + "\"Inetcpl\":{\"Security\":[{\"ZoneId\":3,\"1001\":\"3\"},{\"ZoneId\":1,\"1400\":\"0\"}]}}");
    }

    @Test
    void assetScanStoresTheInventoryAndARescanReplacesWhatItReports() throws Exception {
        long id = TestServer.addComputer("Scan" + System.nanoTime(), 1);
        String ext = "ext" + id;
        assertEquals(200, message(id, "AssetScan", inventory(ext)));
        assertEquals(1536, value("SELECT SCAN_STATUS FROM BSPInvClientScanStatus WHERE RESOURCE_ID = ?", id));
        assertEquals(List.of(2L, 2L, 1L), List.of(count("ResourceToBrowserRel", id), count("ResourceToExtensions", id), count("ResourceToPluginRel", id)));
        assertEquals(List.of(true, false), column(EXT, id));
        assertEquals(1, value("SELECT COOKIES FROM InvChromeContentRestrict WHERE MANAGED_RESOURCE_ID = ?", id));
        assertEquals(2L, value("SELECT BROWSER_ID FROM DefaultBrowserSettings WHERE MANAGED_RESOURCE_ID = ?", id));
        assertEquals("3", value("SELECT z.DOWNLOAD_SIGNED_ACTIVEX FROM IEActiveXZone z JOIN UsersInComputer u ON u.COMPUTER_USER_ID = z.COMPUTER_USER_ID"
                + " WHERE u.MANAGED_RESOURCE_ID = ? AND z.ZONE_ID = '3'", id));

        command("{\"RESOURCE_ID\":" + id + ",\"CommandUUID\":\"AssetScan\",\"Status\":\"Acknowledged\",\"UserName\":\"alice\","
                + "\"BrowserInventory\":{\"Browser\":[{\"BrowserType\":4,\"Version\":\"18.0\"}],\"Extensions\":[]}}");
        assertEquals(List.of(1L, 0L, 1L), List.of(count("ResourceToBrowserRel", id), count("ResourceToExtensions", id), count("ResourceToPluginRel", id)));

        // A browser without its type fails the section: the scan is rolled back and marked failed.
        assertEquals(200, message(id, "AssetScan", new JSONObject("{\"BrowserInventory\":{\"Browser\":[{\"Name\":\"X\"}]}}")));
        assertEquals(0, value("SELECT SCAN_STATUS FROM BSPInvClientScanStatus WHERE RESOURCE_ID = ?", id));
        assertEquals(1L, count("ResourceToBrowserRel", id));
    }

    @Test
    void userActivityAddsUpVisitsAndStoresDownloadsAndUploads() throws Exception {
        long id = TestServer.addComputer("Activity" + System.nanoTime(), 1);
        String site = "https://activity" + id + ".example.com/";
        message(id, "UserActivity", new JSONObject().put("UserName", "bob")
                .put("History", new JSONObject[] { new JSONObject().put("Url", site).put("Visits", 3), new JSONObject().put("Url", site + "other") })
                .put("Downloads", new JSONObject[] { new JSONObject().put("Url", site + "f.zip").put("Referrer", site).put("FileName", "f.zip").put("FileSize", 10),
                        new JSONObject().put("Url", site + "up").put("FileName", "cv.pdf").put("Type", 2) }));
        assertEquals(200, message(id, "UserActivity", new JSONObject().put("History", new JSONObject[] { new JSONObject().put("Url", site).put("Visits", 2) })));
        assertEquals(List.of(1, 5), column("SELECT NO_OF_VISITS FROM ResourceToWebDomains WHERE MANAGED_RESOURCE_ID = ? ORDER BY NO_OF_VISITS", id));
        assertEquals(List.of("bob f.zip 1 TRUE", "bob cv.pdf 2 FALSE"), column("SELECT d.USER_NAME || ' ' || f.FILE_NAME || ' ' || d.WEB_HISTORY_TYPE || ' ' || (d.REFERRER_URL_ID IS NOT NULL)"
                + " FROM DownloadsInfo d JOIN FileInfo f ON f.FILE_ID = d.FILE_ID WHERE d.MANAGED_RESOURCE_ID = ? ORDER BY d.WEB_HISTORY_TYPE", id));
    }

    @Test
    void disableExtensionRecordsTheStateAndUnknownMessagesAreRefused() throws Exception {
        long id = TestServer.addComputer("Disable" + System.nanoTime(), 1);
        String ext = "dis" + id;
        message(id, "AssetScan", inventory(ext));
        assertEquals(200, message(id, "DisableExtension", new JSONObject().put("Id", ext + "a").put("State", "Disabled")));
        assertEquals(200, message(id, "DisableExtension", new JSONObject().put("Id", ext + "b").put("State", "Enabled")));
        assertEquals(List.of(false, true), column(EXT, id));
        assertEquals(400, message(id, "DisableExtension", new JSONObject().put("Id", "not-installed" + id).put("State", "Enabled")));
        assertEquals(400, message(id, "Unknown", new JSONObject()));
    }

    @Test
    void collectionReportsAreStoredAndARetryRedeploysTheFailedExtensionPackages() throws Exception {
        long ok = TestServer.addComputer("CollnOk" + System.nanoTime(), 1);
        long failed = TestServer.addComputer("CollnFailed" + System.nanoTime(), 1);
        long collection = profileOn("devices", ok, failed);
        String status = "SELECT STATUS || ' ' || REMARKS FROM CollnToResources WHERE COLLECTION_ID = ? AND RESOURCE_ID = ?";
        assertEquals("12 --", value(status, collection, ok));
        message(ok, "Collection", new JSONObject().put("CommandUUID", "Collection=" + collection).put("Status", "Acknowledged"));
        message(failed, "Collection", new JSONObject().put("CommandUUID", "Collection=" + collection).put("Status", "Error").put("ErrorMsg", "denied").put("ErrorCode", 12));
        assertEquals("6 Policy applied successfully", value(status, collection, ok));
        assertEquals("7 denied", value(status, collection, failed));
        assertEquals(12, value("SELECT ERROR_CODE FROM MDMCollnToResErrorCode WHERE COLLECTION_ID = ? AND RESOURCE_ID = ?", collection, failed));

        // The collection distributes extension package n (as the extension payload leaves it), with its install command.
        long n = 7_000_000_000L + failed;
        HostServer.runSql("INSERT INTO Binaries (BINARY_ID, BINARY_TYPE) VALUES (" + n + ", 1);\nINSERT INTO ManagedBinaries (BINARY_ID) VALUES (" + n + ");\n"
                + "INSERT INTO MdPackge (PACKAGE_ID, PACKAGE_TYPE) VALUES (" + n + ", 1);\nINSERT INTO BmExtPackageToExtRel (BINARY_ID, PACKAGE_ID) VALUES (" + n + ", " + n + ");\n"
                + "INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID) VALUES (" + n + ", 1);\nINSERT INTO ConfigDataItem (CONFIG_DATA_ITEM_ID, CONFIG_DATA_ID) VALUES (" + n + ", " + n + ");\n"
                + "INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (" + n + ", " + collection + ");\n"
                + "INSERT INTO ExtensionDistributionConfigRel (CONFIG_DATA_ITEM_ID, BINARY_ID) VALUES (" + n + ", " + n + ");\n"
                + "INSERT INTO MdCommands (COMMAND_ID, COMMAND_UUID, COMMAND_TYPE) VALUES (" + n + ", 'InstallExtension;Collection=" + collection + "', 'InstallExtension');\n"
                + "INSERT INTO MdCollectionCommand (COLLECTION_ID, COMMAND_ID) VALUES (" + collection + ", " + n + ");\n");
        JSONObject retry = new JSONObject().put("RESOURCE_ID", failed).put("Message", new JSONObject().put("MessageType", "CollectionsRetry")).put("FailurePackageIds", new long[] { n + 1, n });
        assertEquals(200, TestServer.send("POST", "/agent/bsp/message", retry.toString(), null, null).statusCode());
        String assigned = "SELECT RESOURCE_ID FROM MdCommandsToDevice WHERE COMMAND_ID = ? AND RESOURCE_COMMAND_STATUS = 12";
        assertEquals(List.of(failed), column(assigned, n));
    }
}
