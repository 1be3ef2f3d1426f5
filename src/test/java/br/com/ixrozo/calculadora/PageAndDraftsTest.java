package br.com.ixrozo.calculadora;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PageAndDraftsTest extends HostTest {
    private static String draft(String owner) throws Exception {
        return new JSONArray().put(new JSONObject().put("format", "atrio-local-draft").put("version", 1).put("owner", owner)
            .put("email", "").put("workspace", new JSONObject()).put("form", new JSONObject()).put("editor", new JSONObject())
            .put("baseRevision", JSONObject.NULL).put("savedAt", "2026-12-24T10:00:00.000Z").toString()).toString();
    }

    @Test public void startServesTheBundledPageAndScripts() throws Exception {
        see(host.started(), "started " + PAGE + "index.html");
        see(host.step("request GET " + PAGE + "index.html main"), "200 text/html", "Content-Security-Policy=" + NativeRequestPolicy.CONTENT_SECURITY_POLICY + ",");
        see(host.step("request GET " + PAGE + "app.js"), "200 text/javascript");
    }

    @Test public void requestPolicyRefusesAllButLocalFilesAndApiCalls() throws Exception {
        for (String refused : new String[] {"POST " + PAGE + "app.js", "GET https://other.example/assets/app.js", "GET " + PAGE + "app.js main",
            "GET " + PAGE + "../assets/app.js", "GET " + PAGE + "missing.js", "GET https://" + NativeRequestPolicy.API_HOST + "/functions/v1/other"}) {
            see(host.step("request " + refused), "404 ");
        }
        for (String path : new String[] {"auth/v1/token", "rest/v1/drafts", "functions/v1/accounts"}) {
            assertEquals("network\n", host.step("request POST https://" + NativeRequestPolicy.API_HOST + "/" + path));
        }
    }

    @Test public void draftsAreSavedOnePerOwnerAndInvalidOnesRefused() throws Exception {
        String owner = "0f8fad5b-d9cb-469f-a165-70867728950e";
        assertEquals("returned {\"ok\":true}\n", host.step("saveLocalDraft " + draft("guest")));
        assertEquals("returned {\"ok\":true}\n", host.step("saveLocalDraft " + draft(owner)));
        host.step("saveLocalDraft " + draft("guest"));
        String listed = host.step("getLocalDrafts");
        assertEquals(listed, 2, new JSONObject(listed.substring(9)).getJSONArray("records").length());
        see(listed, "\"owner\":\"guest\"", "\"owner\":\"" + owner + "\"");
        see(host.step("saveLocalDraft " + draft("Not An Owner")), "{\"ok\":false,\"message\":\"Não foi possível confirmar");
        see(host.step("saveLocalDraft [\"{}\"]"), "\"ok\":false");
    }
}
