/*
 * Dispatches on caseId to one of seven coroutine bodies: image intent and activity-result
 * processing (0, 1), recorded-video post-processing (2), filesystem read and write replies to a
 * PluginCall (3, 4), and chunked reads (5 and the else branch). Cases 5 and the else branch work
 * as a pair. Case 5 resolves the URI and builds a flow. For content URIs, that flow runs a nested
 * instance whose caseId of 6 lands in the else branch, which opens the stream and emits chunks
 * into the same collector. Every constructor field is untyped and cast inside its case, so a
 * caseId paired with the wrong arguments fails with ClassCastException only when invoke runs.
 */
package ionic.camera.file

import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Log
import androidx.activity.result.ActivityResult
import camera.CameraError
import camera.VideoOptions
import com.capacitorjs.plugins.filesystem.FilesystemPlugin
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import common.checkChunkOptions
import common.sendError
import common.sendSuccess
import content.ContentResolverHelper
import controller.FilesystemController
import errors.ContentReadErrorHandler
import helper.FileHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import model.ChunkReadOptions
import model.FileType
import model.IsDirectoryException
import model.LocalFile
import model.OpenStreamException
import model.ResolvedUri
import model.UnresolvedUri
import model.WriteMode
import processing.ImageResultProcessor
import request.ReadRequest
import request.WriteRequest
import stream.ChunkEmitter
import stream.FileReadLambda
import utils.createWriteResult
import utils.readByChunks
import utils.toPluginError
import video.VideoManager

/**
 * Coroutine body shared by the camera and filesystem flows; [caseId] selects which one runs.
 * Cases 0 to 2 work on the captured [target], the others on the value they are invoked with.
 */
class PluginSuspendLambda(
    private val caseId: Int,
    private val target: Any?,
    private val owner: Any?,
    private val payload: Any?,
    private val extra: Any?
) : suspend (Any?) -> Unit {

    constructor(caseId: Int, owner: Any?, payload: Any?, extra: Any?) : this(caseId, null, owner, payload, extra)

    /**
     * input is ignored by cases 0 to 2, is a ResolvedUri for cases 3 and 4, and is the
     * FlowCollector of the enclosing flow for case 5 and the else branch.
     */
    override suspend fun invoke(input: Any?) {
        when (caseId) {
            0 -> {
                val processor = target as ImageResultProcessor
                val handler = owner as CameraFlowHandler
                // Passes a fixed result code of -1, the value of Activity.RESULT_OK, instead of
                // reading one from an ActivityResult as case 1 does.
                processor.processIntent(
                    handler.activity,
                    -1,
                    payload as Intent,
                    (extra as EditOptions).saveToGallery,
                    HandlerCallback(handler, 4),
                    HandlerCallback(handler, 5)
                )
            }
            1 -> {
                // Forwards the real resultCode and the possibly null data Intent from the activity
                // result.
                val result = payload as ActivityResult
                val handler = owner as CameraFlowHandler
                val processor = target as ImageResultProcessor
                processor.processResult(
                    handler.activity,
                    result.resultCode,
                    result.data,
                    (extra as EditOptions).saveToGallery,
                    HandlerCallback(handler, 6),
                    HandlerCallback(handler, 7)
                )
            }
            2 -> {
                val videoManager = target as VideoManager
                val handler = owner as CameraFlowHandler
                val activity = handler.activity
                // The URI is read from the ObjectRef only when this runs, so a value stored into
                // the ref after the lambda was built is still seen.
                val videoUri = (payload as Ref.ObjectRef<*>).element as Uri?
                val options = extra as VideoOptions
                val saveToGallery = options.saveToGallery
                val isPersistent = options.isPersistent
                val includeMetadata = options.includeMetadata
                val onSuccess = HandlerCallback(handler, 8)
                val onError = HandlerCallback(handler, 9)
                val fileHelper = videoManager.fileHelper
                val error = CameraError.CAPTURE_VIDEO_ERROR
                val errorHandler = onError.handler
                // A missing URI, or one without a path, is reported as CAPTURE_VIDEO_ERROR and
                // nothing is processed.
                if (videoUri == null || videoUri.path == null) {
                    errorHandler.sendError(error)
                    return
                }
                var path: String?
                val fromGallery: Boolean
                // When getRealPath returns null, the _data column is queried instead. use closes
                // the cursor, and an empty cursor yields a null path.
                if (saveToGallery) {
                    // a gallery video may only expose its file path through the media store
                    path = fileHelper.getRealPath(activity, videoUri)
                        ?: activity.applicationContext.contentResolver
                            .query(videoUri, arrayOf("_data"), null, null, null)
                            ?.use { cursor ->
                                val columnIndex = cursor.getColumnIndexOrThrow("_data")
                                if (cursor.moveToFirst()) cursor.getString(columnIndex) else null
                            }
                    fromGallery = true
                } else {
                    // Non-gallery videos are looked up in the cache directory under the URI's last
                    // path segment, so a URI path of /x/VID_1.mp4 maps to cacheDir/VID_1.mp4.
                    val fileName = videoUri.path?.split("/")?.last() ?: ""
                    path = File(activity.cacheDir.absolutePath, fileName).absolutePath
                    if (path.isEmpty()) {
                        errorHandler.sendError(error)
                        return
                    }
                    fromGallery = false
                }
                // Catches a null or empty path left by the gallery lookup.
                if (path.isNullOrEmpty()) {
                    errorHandler.sendError(error)
                    return
                }
                val file = File(path)
                if (!file.exists()) {
                    errorHandler.sendError(error)
                    return
                }
                // The copy reuses the source file name. Any failure while creating or copying is
                // logged and reported as the capture error, and on success processing continues
                // with the copy's path.
                if (isPersistent) {
                    val persistentFile = try {
                        val copy = FileHelper.createPersistentFile(activity, file.name)
                        FileInputStream(file).use { inputStream ->
                            FileOutputStream(copy).use { outputStream -> inputStream.copyTo(outputStream) }
                        }
                        copy
                    } catch (e: Exception) {
                        Log.e("IONCAMRFileHelper", "Failed to copy file to persistent storage: " + e.message)
                        null
                    }
                    if (persistentFile == null) {
                        errorHandler.sendError(error)
                        return
                    }
                    path = persistentFile.absolutePath
                } else {
                    // Records the file name as both key and value in the private CachedVideosStore
                    // preferences. apply writes the change asynchronously.
                    val fileName = path.split("/").last()
                    activity.getSharedPreferences("CachedVideosStore", 0).edit()
                        .putString(fileName, fileName).apply()
                }
                // Receives the final path, which may point to the persistent copy, together with
                // the original URI and the gallery flag.
                videoManager.videoProcessor.processVideo(
                    activity, path, videoUri, includeMetadata, fromGallery, onSuccess, onError
                )
            }
            // Reads through the plugin's controller. On success the call resolves with an object
            // whose only key is data, and on failure the exception is mapped with the call's
            // method name.
            3 -> {
                val call = extra as PluginCall
                val resolvedUri = input as ResolvedUri
                val plugin = owner as FilesystemPlugin
                val controller = plugin.getController()
                val readResult = controller.readFile(resolvedUri, (payload as ReadRequest).options)
                readResult.onSuccess { readData ->
                    val obj = JSObject()
                    obj.putOpt("data", readData)
                    sendSuccess(call, obj)
                }
                readResult.onFailure { e ->
                    sendError(call, toPluginError(call.methodName, e))
                }
            }
            4 -> {
                val call = extra as PluginCall
                val options = (payload as WriteRequest).options
                val plugin = owner as FilesystemPlugin
                val resolvedUri = input as ResolvedUri
                val controller = plugin.getController()
                val uriResult = controller.saveFile(resolvedUri, options)
                uriResult.onSuccess { uri ->
                    // let the media scanner pick up the written file
                    if (resolvedUri.needsMediaScan) {
                        val path = uri.path
                        if (path != null) {
                            MediaScannerConnection.scanFile(plugin.getContext(), arrayOf(path), null, null)
                        }
                    }
                    // An append write resolves with no payload, while every other mode returns the
                    // result built from the saved URI.
                    sendSuccess(call, if (options.mode != WriteMode.APPEND) createWriteResult(uri) else null)
                }
                uriResult.onFailure { e ->
                    sendError(call, toPluginError(call.methodName, e))
                }
            }
            5 -> {
                val controller = payload as FilesystemController
                val options = owner as ChunkReadOptions
                val collector = input as FlowCollector<Any?>
                // Options are checked before any path is resolved, so invalid chunk settings fail
                // without touching storage.
                checkChunkOptions(options.chunkSize, options.encoding)
                // extra must be a ResolvedUri or an UnresolvedUri, and any other type throws
                // NoWhenBranchMatchedException.
                var resolved: Result<ResolvedUri> = when (val localUri = extra) {
                    is ResolvedUri -> Result.success(localUri)
                    is UnresolvedUri -> controller.pathResolver.resolve(localUri)
                    else -> throw NoWhenBranchMatchedException()
                }
                val resolvedValue = resolved.getOrNull()
                // A local directory becomes an IsDirectoryException failure. getOrThrow then
                // throws it, or any resolution failure, into the collecting flow.
                if (resolvedValue is LocalFile && resolvedValue.type == FileType.DIRECTORY) {
                    resolved = Result.failure(IsDirectoryException())
                }
                val resolvedUri = resolved.getOrThrow()
                val chunks: Flow<Any?> = if (resolvedUri is LocalFile) {
                    // Local files are read on Dispatchers.IO with no catch, so their read errors
                    // reach the collector unchanged.
                    flow<Any?>(FileReadLambda(resolvedUri.fullPath, options, null, 3)).flowOn(Dispatchers.IO)
                } else {
                    val contentHelper = controller.contentHelper
                    val uri = resolvedUri.uri
                    // Content URIs are read by the else branch on Dispatchers.IO. catch passes
                    // only upstream errors, including stream-open failures, to
                    // ContentReadErrorHandler.
                    flow<Any?>(PluginSuspendLambda(6, contentHelper, uri, options))
                        .flowOn(Dispatchers.IO)
                        .catch(ContentReadErrorHandler(contentHelper, uri, null))
                }
                // emitAll forwards every chunk from the chosen flow to the collector of the outer
                // flow.
                collector.emitAll(chunks)
            }
            else -> {
                val collector = input as FlowCollector<Any?>
                val contentHelper = owner as ContentResolverHelper
                val options = extra as ChunkReadOptions
                // A null stream from the resolver becomes an OpenStreamException.
                val stream = contentHelper.contentResolver.openInputStream(payload as Uri)
                    ?: throw OpenStreamException(null)
                // use closes the stream even when readByChunks throws partway through.
                stream.use {
                    readByChunks(it, options, 8192, ChunkEmitter(collector, null, 1))
                }
            }
        }
    }
}
