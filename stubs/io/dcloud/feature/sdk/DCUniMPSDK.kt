/*
 * Stand-in for the mini-program engine SDK, which no package registry serves. It draws no UI: it does the
 * engine's file work for real (a .wgt is a zip holding manifest.json with version.name / version.code, released
 * under getAppBasePath(ctx)/<appId>), keeps the running mini programs, and hands the host's event and menu
 * callbacks the calls that a mini program's side makes through [Interface.TorriLio].
 */
package io.dcloud.feature.sdk

import android.content.Context
import io.dcloud.feature.sdk.Interface.IUniMP
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration
import org.json.JSONObject
import java.io.File
import java.util.zip.ZipFile

class DCUniMPSDK private constructor() {

    fun interface InitCallback {
        fun onInitFinished(success: Boolean)
    }

    fun interface CloseCallback {
        fun onClose(appId: String?)
    }

    fun interface ReleaseCallback {
        fun onCallBack(code: Int, message: Any?)
    }

    /** What the host answers a mini program's event with. */
    fun interface JSCallback {
        fun invoke(data: Any?)
    }

    fun interface EventCallback {
        fun onEventReceive(appId: String, event: String, data: Any?, callback: JSCallback)
    }

    fun interface MenuClickCallback {
        fun onClick(appId: String, itemId: String)
    }

    companion object {
        private val instance = DCUniMPSDK()

        @JvmStatic
        fun getInstance(): DCUniMPSDK = instance
    }

    private var context: Context? = null
    var initConfig: DCSDKInitConfig? = null
        private set
    internal var closeCallback: CloseCallback? = null
    internal var eventCallback: EventCallback? = null
    internal var menuClickCallback: MenuClickCallback? = null

    /** The mini programs opened and not closed yet, oldest first. */
    val running = mutableListOf<Interface.TorriLio>()

    fun initialize(ctx: Context, config: DCSDKInitConfig, callback: InitCallback?) {
        context = ctx.applicationContext
        initConfig = config
        // A new start of the process: nothing runs yet.
        synchronized(running) { running.clear() }
        callback?.onInitFinished(true)
    }

    fun setTorriLioOnCloseCallBack(callback: CloseCallback?) {
        closeCallback = callback
    }

    fun setOnTorriLioEventCallBack(callback: EventCallback?) {
        eventCallback = callback
    }

    fun setDefMenuButtonClickCallBack(callback: MenuClickCallback?) {
        menuClickCallback = callback
    }

    fun getAppBasePath(ctx: Context): String = File(ctx.filesDir, "apps").absolutePath

    private fun manifest(appId: String): File? = context?.let { File(getAppBasePath(it), "$appId/manifest.json") }

    fun isExistsApp(appId: String): Boolean = manifest(appId)?.isFile == true

    /** {"name": version.name, "code": version.code} of the released app, or null when it is not released. */
    fun getAppVersionInfo(appId: String): JSONObject? {
        val file = manifest(appId)?.takeIf { it.isFile } ?: return null
        val version = JSONObject(file.readText()).optJSONObject("version") ?: return null
        return JSONObject().put("name", version.optString("name")).put("code", version.optString("code"))
    }

    /** Unzips the .wgt into the app's run path; answers 1, or -1 with the reason. */
    fun releaseWgtToRunPath(appId: String, configuration: UniMPReleaseConfiguration, callback: ReleaseCallback) {
        try {
            val ctx = checkNotNull(context) { "engine not initialized" }
            val target = File(getAppBasePath(ctx), appId)
            ZipFile(checkNotNull(configuration.wgtPath) { "no wgt path" }).use { zip ->
                checkNotNull(zip.getEntry("manifest.json")) { "manifest.json missing" }
                target.deleteRecursively()
                for (entry in zip.entries()) {
                    val out = File(target, entry.name)
                    check(out.canonicalPath.startsWith(target.canonicalPath)) { "bad entry ${entry.name}" }
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                    }
                }
            }
            callback.onCallBack(1, null)
        } catch (e: Exception) {
            callback.onCallBack(-1, e.message)
        }
    }

    fun openTorriLio(ctx: Context, appId: String, configuration: UniMPOpenConfiguration): IUniMP? {
        if (!isExistsApp(appId)) {
            throw IllegalStateException("$appId is not released")
        }
        return Interface.TorriLio(this, appId, configuration.redirectPath ?: "", configuration.extraData)
            .also { synchronized(running) { running += it } }
    }
}
