/*
 * Opens the activity with no device script and checks that both plugins are registered on its
 * bridge. It also checks that init through the bridge replies ready.
 */
package com.ellator.rd545;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Page;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithBothPluginsOnItsBridge() throws Exception {
        Page page = Page.open(null);
        assertNotNull(page.activity.getBridge().getPlugin("TanitaBond"));
        assertNotNull(page.activity.getBridge().getPlugin("PrecisionFit"));

        String id = page.call("PrecisionFit", "init", "{}");
        // The page is pumped for 300 ms so that the reply exists before it is read.
        page.pump(300);
        JSONObject reply = page.reply(id);
        assertEquals(true, reply.getJSONObject("data").getBoolean("ready"));
    }
}
