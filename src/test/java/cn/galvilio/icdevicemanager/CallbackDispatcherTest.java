/*
 * Runs two CallbackDispatcher modes under Robolectric. Mode 2 turns emit(bytes, contentLength)
 * into a progress event that reaches the page with the url taken from the call. Mode 3 turns a
 * list of picked URIs into the picker activity's result, capped by the limit held in an IntRef.
 * The progress test needs a listener on the page before emit; the picker tests drive activities
 * directly.
 */
package cn.galvilio.icdevicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.capacitorjs.plugins.filesystem.FilesystemPlugin;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import io.ionic.libs.ioncameralib.view.IONCAMROpenPhotoPickerActivity;
import kotlin.jvm.internal.Ref;
import standin.Page;

@RunWith(RobolectricTestRunner.class)
public class CallbackDispatcherTest {
    @Test
    public void progressReachesThePage() throws Exception {
        Page page = Page.open(null);
        Bridge bridge = page.activity.getBridge();
        // The listener is registered and pumped before emit, so the progress event has a receiver.
        page.call("Filesystem", "addListener", "{\"eventName\":\"progress\"}");
        page.pump(100);
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // The url in the call's data is what the progress event must report.
        PluginCall call = new PluginCall(handler, "Filesystem", "7", "downloadFile", new JSObject("{\"url\":\"https://localhost/a.bin\"}"));

        // Mode 2 takes the call and the Filesystem plugin instance; emit passes the bytes first
        // and the content length second.
        new CallbackDispatcher(2, call, bridge.getPlugin("Filesystem").getInstance()).emit(512, 2048);
        // Pumped again so the emitted event reaches the page before it is read.
        page.pump(100);

        JSONObject progress = page.events("progress").get(0);
        assertEquals("https://localhost/a.bin", progress.getString("url"));
        assertEquals(512, progress.getInt("bytes"));
        assertEquals(2048, progress.getInt("contentLength"));
    }

    /**
     * Starts a picker activity, stores the limit in a Kotlin IntRef and hands the URIs to mode 3,
     * then returns the activity so its result can be read.
     */
    private IONCAMROpenPhotoPickerActivity pick(int limit, Uri... uris) {
        IONCAMROpenPhotoPickerActivity activity = Robolectric.buildActivity(IONCAMROpenPhotoPickerActivity.class).setup().get();
        Ref.IntRef holder = new Ref.IntRef();
        holder.element = limit;
        new CallbackDispatcher(3, holder, activity).onActivityResult(Arrays.asList(uris));
        return activity;
    }

    @Test
    public void pickerResult() {
        Uri a = Uri.parse("content://picker/1");
        Uri b = Uri.parse("content://picker/2");
        Uri c = Uri.parse("content://picker/3");

        // Nothing picked reads as a cancel.
        IONCAMROpenPhotoPickerActivity none = Robolectric.buildActivity(IONCAMROpenPhotoPickerActivity.class).setup().get();
        // A new IntRef holds 0.
        new CallbackDispatcher(3, new Ref.IntRef(), none).onActivityResult(Collections.emptyList());
        // 0 is RESULT_CANCELED, and the activity finishes.
        assertEquals(0, shadowOf(none).getResultCode());
        assertTrue(none.isFinishing());

        // One item goes out as the intent's data, readable by the caller.
        IONCAMROpenPhotoPickerActivity one = pick(0, a);
        Intent result = shadowOf(one).getResultIntent();
        // −1 is RESULT_OK.
        assertEquals(-1, shadowOf(one).getResultCode());
        assertEquals(a, result.getData());
        // The flags must equal the read grant alone, with no other bit set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, result.getFlags());

        // Several go out as ClipData, in order, capped by a positive limit.
        Intent two = shadowOf(pick(2, a, b, c)).getResultIntent();
        assertNull(two.getData());
        assertEquals(2, two.getClipData().getItemCount());
        assertEquals(b, two.getClipData().getItemAt(1).getUri());
        // Limit 0 sets no cap, so all three URIs are returned.
        assertEquals(3, shadowOf(pick(0, a, b, c)).getResultIntent().getClipData().getItemCount());
    }
}
