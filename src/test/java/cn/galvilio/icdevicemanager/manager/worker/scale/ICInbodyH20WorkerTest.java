/*
 * Runs the worker through a measurement and checks three things: the profile it writes, the
 * connection coming up and then dropping, and the result text in the log files. The log is read by
 * joining every file in the "cache" folder under ICLoggerHandler.getLogPath().
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.galvilio.icdevicemanager.common.ICLoggerHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.Page;

@RunWith(RobolectricTestRunner.class)
public class ICInbodyH20WorkerTest {
    /** The worker reports its result only as debug data (no weightData), then drops the link. */
    @Test
    public void sendsTheProfileAndParsesTheResult() throws Exception {
        Page page = Page.open("examples/inbody-h20.txt");
        page.runCalls("examples/calls-measure.txt");

        // 02 'H' len "HC" male, 24, 172.0 cm (the user the worker started with), checksum, 03
        assertEquals("6e400002-b5a3-f393-e0a9-e50e24dcca9e 0248100A4843011806B80E03", page.scale.writes.get(0));
        assertTrue(page.events("connectionChanged").get(0).getBoolean("connected"));
        assertFalse(page.events("connectionChanged").get(1).getBoolean("connected"));
        StringBuilder log = new StringBuilder();
        // Files are joined in listFiles order, which is unspecified, but the assertion only needs
        // the text to appear somewhere.
        for (File f : new File(ICLoggerHandler.getLogPath(), "cache").listFiles()) {
            log.append(new String(Files.readAllBytes(f.toPath())));
        }
        assertTrue(log.toString().contains("upload result: 175,70.5,1,"));
    }
}
