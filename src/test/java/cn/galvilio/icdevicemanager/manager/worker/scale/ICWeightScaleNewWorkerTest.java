/*
 * Checks the worker in two runs. The first uses the example script and asserts the two writes, ten
 * readings and three balance events. The second uses a copy whose impedance packet is edited and
 * asserts that a large raw impedance is remapped before body composition is computed.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import standin.Page;

@RunWith(RobolectricTestRunner.class)
public class ICWeightScaleNewWorkerTest {
    @Test
    public void sendsUnitAndTimeThenReadsWeightImpedanceAndBalance() throws Exception {
        Page page = Page.open("examples/new.txt");
        page.runCalls("examples/calls-measure.txt");

        // There must be exactly two writes: the first is pinned to its end, the second only by a
        // header fragment.
        assertEquals(2, page.scale.writes.size());
        assertTrue(page.scale.writes.get(0).endsWith(" AC20040100D1"));
        assertTrue(page.scale.writes.get(1).contains(" AC200604"));
        List<JSONObject> weights = page.events("weightData");
        assertEquals(10, weights.size());
        // Reading 7 is still unstable; only index 9, the last of ten, is stabilized.
        assertFalse(weights.get(7).getBoolean("stabilized"));
        JSONObject last = weights.get(9);
        assertTrue(last.getBoolean("stabilized"));
        assertEquals(70.5, last.getDouble("weightKg"), 1e-9);
        assertTrue(last.getDouble("bodyFatPercent") > 0);
        List<JSONObject> centre = page.events("weightCenter");
        assertEquals(3, centre.size());
        // Only the left side and the stability of the third balance event are checked.
        assertEquals(35.1, centre.get(2).getDouble("leftKg"), 1e-9);
        assertTrue(centre.get(2).getBoolean("stabilized"));
    }

    @Test
    public void remapsARawImpedanceOf1500OrMoreBeforeBodyComposition() throws Exception {
        // new.txt with the impedance packet carrying raw 1600 instead of 500
        File device = File.createTempFile("new-1600", ".txt");
        // The copy is deleted when the JVM exits.
        device.deleteOnExit();
        String text = new String(Files.readAllBytes(Paths.get("examples/new.txt")));
        // If the example no longer contains the searched packet text, replace leaves the copy
        // unchanged. The test then fails on an unremapped impedance rather than here.
        Files.write(device.toPath(), text.replace("AC20A604000001F46B", "AC20A60400000640BC").getBytes());
        Page page = Page.open(device.getPath());
        page.runCalls("examples/calls-measure.txt");

        List<JSONObject> weights = page.events("weightData");
        JSONObject last = weights.get(weights.size() - 1);
        assertTrue(last.getBoolean("stabilized"));
        // (70.5 - 10) * -0.4 + (1600 - 1000) * 0.6 + 10
        assertEquals(345.8, last.getDouble("impedance"), 1e-9);
    }
}
