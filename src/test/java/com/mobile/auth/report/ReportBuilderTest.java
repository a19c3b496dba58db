/*
 * Builds a ReportBuilder with chained setters and checks the JSON its toString gives: each
 * setter's short key, trace lines each ended by a newline, the fixed os value, and a measured cost
 * tt.
 */
package com.mobile.auth.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportBuilderTest {

    @Test
    public void jsonCarriesTheSetFieldsAndTheCost() throws Exception {
        ReportBuilder report = new ReportBuilder("req-1").setApi("getLoginToken").setAppId("app-9")
                .setResponseType(600000).setStartTime(123L).setMessage("ok").setOtherData("")
                .appendTrace("a").appendTrace("b");
        // The 30 ms pause between building and toString must show up in tt, which is also bounded
        // below 10 s.
        Thread.sleep(30);
        JSONObject json = new JSONObject(report.toString());
        assertEquals("req-1", json.getString("ri"));
        assertEquals("getLoginToken", json.getString("api"));
        assertEquals("app-9", json.getString("ai"));
        assertEquals(600000, json.getInt("rt"));
        assertEquals(123L, json.getLong("st"));
        assertEquals("ok", json.getString("msg"));
        // Empty other data comes out as "0".
        assertEquals("0", json.getString("ot"));
        assertEquals("a\nb\n", json.getString("ep"));
        assertEquals("Android", json.getString("os"));
        // Only the length of t is checked.
        assertEquals(23, json.getString("t").length());
        long cost = json.getLong("tt");
        assertTrue("tt " + cost, cost >= 30 && cost < 10000);
    }
}
