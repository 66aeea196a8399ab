/*
 * Routes three kinds of callback through one object that holds an owner and an argument, each cast
 * to the type its callback needs. As a thread task, mode 0 applies a config to the device manager
 * and any other mode applies user info. As a progress emitter, it passes progress and total to
 * FilesystemPlugin.e along with the call and the plugin. As a photo picker callback, it trims the
 * chosen URIs to a limit, passes each to activity.m, and returns them in an Intent before
 * finishing the activity.
 */
package cn.galvilio.icdevicemanager

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.result.ActivityResultCallback
import cn.galvilio.icdevicemanager.common.ICThreadManager
import cn.galvilio.icdevicemanager.model.device.ICUserInfo
import cn.galvilio.icdevicemanager.model.other.ICDeviceManagerConfig
import com.capacitorjs.plugins.filesystem.FilesystemPlugin
import com.getcapacitor.PluginCall
import com.getcapacitor.plugin.util.HttpRequestHandler
import io.ionic.libs.ioncameralib.view.IONCAMROpenPhotoPickerActivity
import kotlin.jvm.internal.Ref

/**
 * Shared callback for device manager thread tasks, file transfer progress and
 * photo picker results; [mode] selects which thread task [onRun] performs.
 */
class CallbackDispatcher(val mode :Int , val owner :Any, val argument :Any) : ICThreadManager.ICThreadTask, HttpRequestHandler.ProgressEmitter,
    ActivityResultCallback<Any?> {
    override fun onRun() {
        // Any mode other than 0, such as 1 or -1, takes the user info branch.
        when (mode) {
            0 -> {
                ICDeviceManager.applyConfig(owner as ICDeviceManager, argument as ICDeviceManagerConfig)
            }
            else -> {
                ICDeviceManager.applyUserInfo(owner as ICDeviceManager, argument as ICUserInfo)
            }
        }
    }

    override fun emit(progress: Int?, total: Int?) {
        return  FilesystemPlugin.e(owner as PluginCall, argument as  FilesystemPlugin, progress, total)
    }

    override fun onActivityResult(result: Any?) {
        // These casts throw ClassCastException if the dispatcher was built for a different
        // callback.
        val limit = owner as Ref.IntRef
        val activity = argument as IONCAMROpenPhotoPickerActivity
        var uriList = result as List<Uri>
        if (uriList.isEmpty()) {
            Log.d("PhotoPicker", "No media selected")
            // Result code 0 is RESULT_CANCELED, so the caller gets no data.
            activity.setResult(0)
            activity.finish()
            return
        }
        // A positive limit caps how many of the selected items are returned
        if (limit.element > 0) {
            // For example, with a limit of 2 and three picked URIs, only the first two go on.
            uriList = uriList.take(limit.element)
        }
        Log.d("PhotoPicker", "Selected URIs: $uriList")
        val intent = Intent()
        // Intent.data holds only one URI, so several go into a ClipData that the first URI seeds.
        if (uriList.size > 1) {
            val data = ClipData.newUri(activity.contentResolver, "Selected Media", uriList[0])
            activity.m(uriList[0])
            for (i in 1 until uriList.size) {
                data.addItem(ClipData.Item(uriList[i]))
                activity.m(uriList[i])
            }
            intent.clipData = data
        } else {
            intent.data = uriList[0]
            activity.m(uriList[0])
        }
        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the receiver read the returned
        // URIs; -1 below is RESULT_OK.
        intent.flags = 1
        activity.setResult(-1, intent)
        activity.finish()
    }
}
