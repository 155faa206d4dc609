package com.dralavel.uniapp

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.os.Looper
import app.api.Enable
import app.api.TorriLioCollection
import app.core.APP
import app.core.DynamicConfigManager
import app.core.SP
import app.core.TorriLioStack
import com.dralavel.uniapp.http.App
import com.dralavel.uniapp.http.Native
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sdk.helper.ReflectFieldAccessor
import sdk.helper.installAppsFromFile
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The app as Robolectric starts it from the manifest (UniApplication, the engine stand-in), with the helpers that
 * the tests share.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app: Application get() = RuntimeEnvironment.getApplication()

    // The app's globals are lazy and outlive one test's Application: each test starts from empty preferences.
    @Before
    @After
    fun clearPreferences() {
        SP.edit().clear().commit()
    }

    private val servers = mutableListOf<MockWebServer>()

    @After
    fun stopServers() = servers.forEach { it.shutdown() }

    /** Serves [files] by path on this machine (other paths answer 404); a closed [gate] holds every answer. */
    fun serve(files: Map<String, ByteArray>, gate: CountDownLatch? = null, port: Int = 0, https: Boolean = false) =
        MockWebServer().apply {
            if (https) useHttps(TestTls.serverSocketFactory, false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    gate?.await(10, TimeUnit.SECONDS)
                    val body = files[request.path] ?: return MockResponse().setResponseCode(404).setBody("no ${request.path}")
                    return MockResponse().setBody(Buffer().write(body))
                }
            }
            start(java.net.InetAddress.getByName("127.0.0.1"), port)
            servers += this
        }

    /** What HttpLogger writes under [tag] (both of its rotating names) while [block] runs. */
    fun httpLogs(tag: String, block: () -> Unit): List<LogRecord> {
        val records = mutableListOf<LogRecord>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) = synchronized(records) { records += record; Unit }
            override fun flush() {}
            override fun close() {}
        }
        val loggers = listOf(Logger.getLogger(". $tag"), Logger.getLogger(" .$tag")).onEach { it.addHandler(handler) }
        try {
            block()
        } finally {
            loggers.forEach { it.removeHandler(handler) }
        }
        return records
    }

    /** Registers WeChat, signed as the WeChat SDK expects, with a launcher activity. */
    fun installWeChat() {
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(signature))
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
        })
        val launcher = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
    }

    /** Puts a config into DynamicConfigManager's memory cache, as a verified fetch leaves it. */
    fun putConfig(vararg apps: App, enable: Boolean = true, native: Native? = null) {
        val config = TorriLioCollection(Enable(enable), apps.toList(), native)
        ReflectFieldAccessor.set(DynamicConfigManager.getInstance(), "memoryCache", config)
    }

    /** A mini-program package as the engine takes it. */
    fun wgt(appId: String, version: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use {
            it.putNextEntry(ZipEntry("manifest.json"))
            it.write("""{"id":"$appId","version":{"name":"$version","code":"${version.filter(Char::isDigit)}"}}""".toByteArray())
        }
    }.toByteArray()

    /** A PNG image as a server would send it. */
    fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    fun release(appId: String, version: String) {
        val file = File(APP.cacheDir, "$appId.wgt").apply { writeBytes(wgt(appId, version)) }
        installAppsFromFile(APP, listOf(file), true, true)
    }

    fun running(appId: String): Interface.TorriLio? =
        synchronized(DCUniMPSDK.getInstance().running) { DCUniMPSDK.getInstance().running.lastOrNull { it.appid == appId } }

    /** Waits until [appId] runs and TorriLioStack tracks it. */
    fun waitForOpen(appId: String) =
        waitUntil("$appId running") { running(appId)?.let { TorriLioStack.instance[appId] === it } == true }

    fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    fun waitForToast(text: String) = waitUntil("toast '$text'") { ShadowToast.showedToast(text) }

    /** Waits for the app to start an activity that [matches], passing over others. */
    fun startedIntent(what: String, matches: (Intent) -> Boolean): Intent {
        var intent: Intent? = null
        waitUntil(what) {
            intent = shadowOf(app).nextStartedActivity?.takeIf(matches)
            intent != null
        }
        return intent!!
    }

    /** Waits for the app to start [clz], then builds that activity from the started intent. */
    fun <T : Activity> started(clz: Class<T>): T =
        Robolectric.buildActivity(clz, startedIntent(clz.simpleName) { it.component?.className == clz.name }).setup().get()
}
