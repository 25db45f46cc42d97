package com.me.bmp.webdomains;

import static com.me.bmp.webdomains.WebDomainsTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.bmp.TestServer;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CsvImportTest {

    private static final String U = Long.toString(System.nanoTime(), 36);

    @BeforeAll
    static void start() throws Exception {
        TestServer.get();
    }

    static long upload(String content) throws Exception {
        return new JSONObject(TestServer.send("POST", "/emsapi/files?file_name=domains.csv&module=BrowserManager", content, "admin", "admin").body()).getLong("file_id");
    }

    /** Imports the file into a new group (groupId null) or the given one; answers the final status. */
    static JSONObject importAndWait(String content, String groupName, String groupId) throws Exception {
        long file = upload(content);
        String body = "{\"csv_file_id\":" + file + ",\"webdomain_group_name\":\"" + groupName + "\"}";
        JSONObject status = groupId == null ? call("POST", "webdomains/csvimport", body, 200) : call("PUT", "webdomains/" + groupId + "/csvimport", body, 200);
        for (int i = 0; i < 100 && status.getString("status").equals("in_progress"); i++) {
            Thread.sleep(100);
            status = call("GET", "webdomains/csvimport/summary/" + file, null, 200);
        }
        status.put("file", file);
        return status;
    }

    static String groupId(String name) throws Exception {
        return call("GET", "webdomain-groups?search=" + name, null, 200).getJSONArray("webdomain-groups").getJSONObject(0).getString("webdomain_group_id");
    }

    @Test
    void csvDomainsAreImportedIntoANewGroupAndThenIntoThatGroup() throws Exception {
        JSONObject done = importAndWait("www.f-" + U + ".example.com\nhttps://t-" + U + ".example.com/home\n*.i-" + U + ".com\nwww.f-" + U + ".example.com\n\n", "csv-" + U, null);
        assertEquals("success", done.getString("status"));
        assertEquals("3", done.getString("total"));
        assertEquals("3", done.getString("progress"));
        // A final state is answered once.
        assertEquals("null", call("GET", "webdomains/csvimport/summary/" + done.getLong("file"), null, 200).getString("status"));
        String group = groupId("csv-" + U);
        assertEquals(3, call("GET", "webdomain-groups/" + group, null, 200).getJSONArray("available_webdomains").length());

        // Into the same group under a new name: its earlier members stay.
        assertEquals("success", importAndWait("n-" + U + ".example.com,,n-" + U + ".example.com\n", "csv2-" + U, group).getString("status"));
        JSONObject read = call("GET", "webdomain-groups/" + group, null, 200);
        assertEquals("csv2-" + U, read.getString("webdomain_group_name"));
        assertEquals(4, read.getJSONArray("available_webdomains").length());

        // A full URL under a subdomain added on its own is stored under that subdomain, not under a second one of the same name.
        call("POST", "webdomains", "{\"webdomain\":\"s-" + U + ".example.com\",\"type\":4}", 200);
        assertEquals("success", importAndWait("https://s-" + U + ".example.com/p\n", "csv3-" + U, null).getString("status"));
        assertEquals("1", call("GET", "webdomains?type=4&search_bsp=s-" + U, null, 200).getJSONObject("paging").getString("total"));
    }

    @Test
    void badFilesAreRefusedBeforeTheImportAndAFailedImportSaysWhy() throws Exception {
        String[][] refused = {
            {"\uFEFFa.example.com\n", "BSP_COM0024"},
            {"a.example.com,b.example.com\n", "BSP_COM0024"},
            {".\n", "BSP_COM0025"},
            {"\n\n", "BSP_COM0027"},
            {IntStream.range(0, 1001).mapToObj(i -> "d" + i + ".example.com").collect(Collectors.joining("\n")), "BSP_COM0023"},
        };
        for (String[] file : refused) {
            String body = "{\"csv_file_id\":" + upload(file[0]) + ",\"webdomain_group_name\":\"bad-" + U + "\"}";
            assertEquals(file[1], call("POST", "webdomains/csvimport", body, 400).getString("error_code"));
        }
        assertEquals("Group not found", call("PUT", "webdomains/987654321/csvimport", "{\"csv_file_id\":" + upload("a.example.com") + ",\"webdomain_group_name\":\"x\"}", 404).getString("error_description"));

        call("POST", "webdomain-groups", "{\"webdomain_group_name\":\"taken-" + U + "\"}", 200);
        JSONObject failed = importAndWait("z-" + U + ".example.com\n", "taken-" + U, null);
        assertEquals("failed", failed.getString("status"));
        assertEquals("taken-" + U, failed.getString("remarks"));
    }
}
