package com.me.bmp.webdomains;

import static com.me.bmp.webdomains.WebDomainsTest.addDomain;
import static com.me.bmp.webdomains.WebDomainsTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.bmp.TestServer;
import com.me.bmp.server.util.BSPMetaDataUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UrlRulesTest {

    private static final String U = Long.toString(System.nanoTime(), 36);

    @BeforeAll
    static void start() throws Exception {
        TestServer.get();
    }

    static JSONObject profile(String name) throws Exception {
        return call("POST", "profiles", "{\"profile_name\":\"" + name + "\",\"profile_type\":1,\"platform_type\":1}", 200);
    }

    static JSONObject published(JSONObject profile, String payloadType) throws Exception {
        call("POST", "profiles/" + profile.getString("profile_id") + "/publish", null, 204);
        String file = BSPMetaDataUtil.getInstance().getCollnDirFullPath(CustomerInfoUtil.getInstance().getCustomerId(), profile.getLong("collection_id")) + "/collections.json";
        JSONArray payloads = new JSONObject(new String(Files.readAllBytes(Paths.get(file)))).getJSONObject("Command").getJSONObject("RequestData").getJSONArray("PayloadContent");
        return payloads.getJSONObject(0).getJSONObject(payloadType).getJSONObject("rules_json");
    }

    @Test
    void urlFilterRulesAreStoredAndReadForTheFormAndTheAgent() throws Exception {
        String site = addDomain("https://r-" + U + ".example.com/x");
        String domain = addDomain("*.w-" + U + ".com");
        String group = call("POST", "webdomain-groups", "{\"webdomain_group_name\":\"rules-" + U + "\"}", 200).getString("webdomain_group_id");
        JSONObject profile = profile("url " + U);
        String rules = "{\"rule_1\":{\"rule_type\":2,\"range\":1,\"enable\":1,\"rule_value\":[" + domain + "," + group + "]},"
                + "\"rule_2\":{\"rule_type\":1,\"range\":1,\"rule_value\":[\"09:00\",\"17:30\"]},"
                + "\"rule_3\":{\"rule_type\":2,\"rule_value\":\"" + site + "\"},\"rule_execution_order\":\"(RULE_1 & RULE_2) | (RULE_3)\"}";
        JSONObject form = call("POST", "profiles/" + profile.getString("profile_id") + "/payloads",
                "{\"payloads\":{\"payload_type\":64950,\"rules_json\":" + rules + "}}", 200).getJSONArray("payloads").getJSONObject(0).getJSONObject("rules_json");
        assertEquals("((rule_1 & rule_2) | (rule_3))", form.getString("rule_execution_order"));
        JSONObject urls = form.getJSONObject("rule_1");
        assertEquals("1", urls.getString("enable"));
        assertEquals("w-" + U + ".com", urls.getJSONObject("rule_value").getJSONObject("sites").getString("url"));
        assertEquals("rules-" + U, urls.getJSONObject("rule_value").getJSONObject("site_groups").getString("name"));
        assertEquals("[\"09:00\",\"17:30\"]", form.getJSONObject("rule_2").getJSONArray("rule_value").toString());
        assertEquals("1", form.getJSONObject("rule_3").getJSONObject("rule_value").getJSONObject("sites").getString("type"));

        JSONObject agent = published(profile, "URL_FILTER_PAYLOAD");
        assertEquals(1, agent.getJSONObject("RULE_1").getInt("and"));
        assertEquals(0, agent.getJSONObject("RULE_2").getInt("and"));
        // The agent gets the domain without "*." (type 3) and the group as a type 5 site.
        JSONArray sites = agent.getJSONObject("RULE_1").getJSONObject("rule_value").getJSONArray("sites");
        assertTrue(new JSONArray("[{\"id\":" + domain + ",\"type\":3,\"url\":\"w-" + U + ".com\"},{\"type\":5,\"url\":" + group + "}]").similar(sites), sites.toString());
        assertEquals("[\"09:00\",\"17:30\"]", agent.getJSONObject("RULE_2").getJSONObject("rule_value").getJSONArray("range").toString());
    }

    @Test
    void fileTypeAndSizeRulesOfAContentRestriction() throws Exception {
        JSONObject profile = profile("content " + U);
        String rules = "{\"rule_1\":{\"rule_type\":3,\"range\":1,\"rule_value\":[\"EXE\",\".msi\"]},"
                + "\"rule_2\":{\"rule_type\":4,\"greater\":1,\"rule_value\":\"1048576\"},\"rule_execution_order\":\"(RULE_1 | RULE_2)\"}";
        JSONObject form = call("POST", "profiles/" + profile.getString("profile_id") + "/payloads",
                "{\"payloads\":{\"payload_type\":64800,\"whitelisted\":0,\"rules_json\":" + rules + "}}", 200).getJSONArray("payloads").getJSONObject(0).getJSONObject("rules_json");
        assertEquals("[\"exe\",\"msi\"]", form.getJSONObject("rule_1").getJSONArray("rule_value").toString());
        assertEquals("1", form.getJSONObject("rule_2").getString("greater"));
        assertEquals("1048576", form.getJSONObject("rule_2").getString("rule_value"));

        JSONObject agent = published(profile, "CONTENT_RESTRICTION_PAYLOAD");
        assertEquals(3, agent.getJSONObject("RULE_1").getInt("rule_type"));
        assertEquals(1048576L, agent.getJSONObject("RULE_2").getLong("rule_value"));

        // In allow mode a site rule that blocks becomes the exclusions of the site rule that allows.
        String allowed = addDomain("*.ca-" + U + ".com");
        String blocked = addDomain("*.cb-" + U + ".com");
        JSONObject sites = profile("content3 " + U);
        call("POST", "profiles/" + sites.getString("profile_id") + "/payloads", "{\"payloads\":{\"payload_type\":64800,\"whitelisted\":1,\"rules_json\":{"
                + "\"rule_1\":{\"rule_type\":2,\"enable\":0,\"rule_value\":\"" + blocked + "\"},\"rule_2\":{\"rule_type\":2,\"enable\":1,\"rule_value\":\"" + allowed + "\"},"
                + "\"rule_execution_order\":\"(RULE_1 & RULE_2)\"}}}", 200);
        JSONObject allowRule = published(sites, "CONTENT_RESTRICTION_PAYLOAD").getJSONObject("RULE_2").getJSONObject("rule_value");
        assertEquals("cb-" + U + ".com", allowRule.getJSONArray("exclude_sites").getJSONObject(0).getString("url"));

        // Without a site rule that allows, the one that blocks fails the payload, which is then left out and not sent without its rules.
        JSONObject blockOnly = profile("content4 " + U);
        call("POST", "profiles/" + blockOnly.getString("profile_id") + "/payloads", "{\"payloads\":{\"payload_type\":64800,\"whitelisted\":1,\"rules_json\":{"
                + "\"rule_1\":{\"rule_type\":2,\"enable\":0,\"rule_value\":\"" + blocked + "\"},\"rule_execution_order\":\"(RULE_1)\"}}}", 200);
        call("POST", "profiles/" + blockOnly.getString("profile_id") + "/publish", null, 204);
        String file = BSPMetaDataUtil.getInstance().getCollnDirFullPath(CustomerInfoUtil.getInstance().getCustomerId(), blockOnly.getLong("collection_id")) + "/collections.json";
        assertFalse(new String(Files.readAllBytes(Paths.get(file))).contains("CONTENT_RESTRICTION_PAYLOAD"));

        // An order naming a rule that is not given stores nothing.
        JSONObject other = profile("content2 " + U);
        call("POST", "profiles/" + other.getString("profile_id") + "/payloads",
                "{\"payloads\":{\"payload_type\":64800,\"rules_json\":{\"rule_1\":{\"rule_type\":3,\"rule_value\":\"zip\"},\"rule_execution_order\":\"(RULE_1 & RULE_7)\"}}}", 500);
        assertEquals(0, call("GET", "profiles/" + other.getString("profile_id"), null, 200).getJSONArray("payloads").length());
    }
}
