/*
 * Tests the layers the mini-program flow rests on, one area per test. These are: verification and
 * caching of the signed app-update.json by DynamicConfigManager, the OkHttp LoggingInterceptor,
 * the download helpers, SensorRegistrar, lifecycle observers with ActivityFinisher, version and
 * file helpers, TaskManager's one-shot results, and JSON conversion between Gson, fastjson and the
 * config classes. Servers started by serve answer the HTTP calls; on port 443 over https they
 * receive the requests getConfig sends. The recorder helper turns TaskManager callbacks into a
 * list, so the task test can compare what each observer received.
 */
package com.dralavel.uniapp

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.api.Enable
import app.api.TorriLioCollection
import app.common.downloadBitmap
import app.common.downloadFromNetwork
import app.common.downloadWgt
import app.core.DynamicConfigManager
import app.core.GSON
import app.core.Response
import app.core.SP
import app.core.TaskManager
import app.core.TorriLioManager
import app.error.HttpException
import app.http.logging.LogLevel
import app.http.logging.LoggingInterceptor
import app.support.ActivityFinisher
import app.support.checkFile
import app.support.compareVersion
import com.alibaba.fastjson.JSONObject
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.exceptions.SignatureVerificationException
import com.dralavel.uniapp.activity.WebActivity
import com.dralavel.uniapp.http.App
import com.dralavel.uniapp.http.DownloadURL
import com.dralavel.uniapp.http.Native
import com.dralavel.uniapp.http.Prompt
import com.dralavel.uniapp.http.Prompts
import com.dralavel.uniapp.http.Version
import com.dralavel.uniapp.utils.BaseLifecycleObserver
import com.google.gson.JsonObject
import device.sensing.sdk.core.sensor.SensorRegistrar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import sdk.helper.ProgramInfo
import sdk.helper.ReflectFieldAccessor
import sdk.helper.getString
import sdk.helper.toFastJsonObject
import sdk.helper.toGsonObject
import sdk.helper.toJSONString
import sdk.helper.toObject
import java.io.File
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

class PlumbingTest : AppTest() {
    /**
     * A getter, so each use reads the current DynamicConfigManager instance.
     */
    private val configs get() = DynamicConfigManager.getInstance()

    @Test
    fun aConfigNotSignedByTheKeyInTheCodeIsRejectedAndNotCached() {
        // A freshly generated P-256 key pair signs the token, so it differs from the key getConfig
        // verifies with, and getConfig must throw SignatureVerificationException.
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val token = JWT.create().withClaim("torrilio", listOf(mapOf("appid" to "__UNI__X")))
            .sign(Algorithm.ECDSA256(keys.public as ECPublicKey, keys.private as ECPrivateKey))
        val server = serve(mapOf("/app-update.json" to token.toByteArray()), port = 443, https = true)

        assertThrows(SignatureVerificationException::class.java) { configs.getConfig() }
        // The request is still sent, to /app-update.json with Cache-Control set to no-cache.
        val request = server.takeRequest()
        assertEquals("/app-update.json", request.path)
        assertEquals("no-cache", request.getHeader("Cache-Control"))
        // After the failure, neither the memoryCache field nor the SP_TORRILIO_COLLECTION
        // preference holds anything, so a rejected token is not reused later.
        assertNull(ReflectFieldAccessor.get(configs, "memoryCache"))
        assertFalse(SP.contains("SP_TORRILIO_COLLECTION"))
    }

    @Test
    fun failedFetchesThrowHttpExceptionAndStopFetchesAgain() {
        val server = serve(emptyMap(), port = 443, https = true)
        // A 404 surfaces as an HttpException. openTorriLio then shows the same message as the
        // second line of its network-error toast.
        assertEquals("code:404, no /app-update.json", assertThrows(HttpException::class.java) { configs.getConfig() }.message)
        TorriLioManager.getInstance().openTorriLio(appId = "__UNI__X")
        waitForToast("网络异常，请稍后重试...\ncode:404, no /app-update.json")

        // Once putConfig has supplied a config, getConfig is expected to answer without a new
        // request.
        putConfig()
        val requests = server.requestCount
        configs.getConfig()
        assertEquals(requests, server.requestCount)
        // stop is expected to drop that config, so the next getConfig sends one more request.
        // runCatching ignores its outcome because only the request count is checked.
        configs.stop()
        runCatching { configs.getConfig() }
        assertEquals(requests + 1, server.requestCount)
    }

    @Test
    fun theLoggingInterceptorLogsAsMuchAsItsLevelSays() {
        val url = serve(mapOf("/x" to "pong".toByteArray())).url("/x")
        // A new client is built for each call so that each level is tested on its own; use closes
        // the response after its body is read.
        fun call(level: LogLevel) = OkHttpClient.Builder()
            .addInterceptor(LoggingInterceptor.Builder().setLevel(level).tag("T").build()).build()
            .newCall(Request.Builder().url(url).post("ping".toRequestBody()).build()).execute().use { it.body!!.string() }

        assertTrue(httpLogs("T") { call(LogLevel.NONE) }.isEmpty())
        var body: String? = null
        // BODY gives exactly two records from different loggers. The first is the request line
        // with method and URL, ending in the request body. The second is the response line with
        // status and URL, with headers such as Content-Length 4 for "pong", ending in the response
        // body.
        val records = httpLogs("T") { body = call(LogLevel.BODY) }
        assertEquals("pong", body)
        assertEquals(2, records.size)
        assertNotEquals(records[0].loggerName, records[1].loggerName)
        assertTrue(records[0].message, records[0].message.startsWith("--> POST $url") && records[0].message.endsWith("\nping"))
        assertTrue(records[1].message, records[1].message.startsWith("<-- 200 OK $url") && "\nContent-Length: 4" in records[1].message)
        assertTrue(records[1].message.endsWith("\npong"))
    }

    @Test
    fun theDownloaderSavesReusesAndFails() {
        val server = serve(mapOf("/a/b.wgt" to "wgt".toByteArray(), "/i.png" to png(8, 4)))
        val url = server.url("/a/b.wgt").toString()
        val downloads = app.getExternalFilesDir("download")!!

        // When a target file is given, the body is written to that file.
        assertEquals("wgt", downloadFromNetwork(url, File(app.cacheDir, "given")).readText())
        // fileName resolves under the external download directory. The longer existing file is
        // fully replaced, not partly overwritten, since its text is exactly "wgt" afterwards.
        val named = File(downloads, "n.bin").apply { writeText("an older and longer file") }
        assertEquals(named, downloadFromNetwork(url, fileName = "n.bin"))
        assertEquals("wgt", named.readText())
        // With neither a file nor a name, the saved file gets a name made only of digits.
        assertTrue(downloadFromNetwork(url).name.matches(Regex("\\d+")))
        // downloadWgt keeps the URL's last path segment, b.wgt, in the same directory.
        assertEquals(File(downloads, "b.wgt"), downloadWgt(url))

        val missing = server.url("/missing").toString()
        // downloadFromNetwork throws the HttpException itself. downloadWgt wraps it in an
        // Exception whose message names the URL, keeping the HttpException as the cause.
        assertEquals("code:404, no /missing", assertThrows(HttpException::class.java) { downloadFromNetwork(missing) }.message)
        val wrapped = assertThrows(Exception::class.java) { downloadWgt(missing) }
        assertEquals("小程序下载失败（$missing）", wrapped.message)
        assertTrue(wrapped.cause is HttpException)

        // downloadBitmap decodes the 8-by-4 PNG without leaving any new file in the download
        // directory.
        val before = downloads.list()!!.toSet()
        assertEquals(8, downloadBitmap(server.url("/i.png").toString()).width)
        assertEquals(before, downloads.list()!!.toSet())
    }

    @Test
    fun theSensorRegistrarUsesTheFirstSensorOfAType() {
        val manager = app.getSystemService(SensorManager::class.java)
        val registrar = SensorRegistrar(manager)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {}
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // No gyroscope exists yet, so registration returns false.
        assertFalse(registrar.registerSensor(listener, Sensor.TYPE_GYROSCOPE, SensorManager.SENSOR_DELAY_NORMAL, null))
        // Once a gyroscope is added, registration succeeds and the listener is attached;
        // unregisterSensor detaches it again.
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        assertTrue(registrar.registerSensor(listener, Sensor.TYPE_GYROSCOPE, SensorManager.SENSOR_DELAY_NORMAL, null))
        assertTrue(shadowOf(manager).hasListener(listener))
        registrar.unregisterSensor(listener, Sensor.TYPE_GYROSCOPE)
        assertFalse(shadowOf(manager).hasListener(listener))
    }

    @Test
    fun lifecycleObserversAndFinishers() {
        val events = mutableListOf<String>()
        val controller = Robolectric.buildActivity(WebActivity::class.java)
        // The observer is added before setup, so it also sees onCreate.
        controller.get().lifecycle.addObserver(object : BaseLifecycleObserver() {
            override fun onCreate() { events += "create" }
            override fun onStart() { events += "start" }
            override fun onResume() { events += "resume" }
            override fun onPause() { events += "pause" }
            override fun onStop() { events += "stop" }
            override fun onDestroy() { events += "destroy" }
        })
        // Driving the activity through its whole life must call the observer's six methods in
        // lifecycle order.
        controller.setup().pause().stop().destroy()
        assertEquals(listOf("create", "start", "resume", "pause", "stop", "destroy"), events)
        // On an already destroyed activity, ActivityFinisher leaves isFinishing false; on the live
        // one below it finishes the activity.
        ActivityFinisher(controller.get()).run()
        assertFalse(controller.get().isFinishing)

        val live = Robolectric.buildActivity(WebActivity::class.java).setup().get()
        ActivityFinisher(live).run()
        assertTrue(live.isFinishing)
    }

    @Test
    fun versionsFilesAndProgramInfo() {
        // Parts are compared as numbers, not text: 1.10.0 beats 1.9.9 because 10 > 9, and 1.2.3
        // loses to 1.2.10.
        assertEquals(0, compareVersion("1.2.3", "1.2.3"))
        assertEquals(1, compareVersion("1.10.0", "1.9.9"))
        assertEquals(1, compareVersion("2.0.0", "1.99.99"))
        assertEquals(-1, compareVersion("1.2.3", "1.2.10"))
        val file = File(app.cacheDir, "f").apply { writeText("x") }
        // checkFile is true only for the existing regular file; the directory and the missing path
        // both give false.
        assertEquals(listOf(true, false, false), listOf(file, app.cacheDir, File(app.cacheDir, "none")).map { checkFile(it.path) })
        // Ids that match apart from case give the difference of the third values, 10 - 3 = 7.
        assertEquals(7, ProgramInfo("__UNI__A", "1", "10") - ProgramInfo("__uni__a", "1", "3"))
        // A different id, or a third value that is not a number, gives Int.MIN_VALUE.
        assertEquals(Int.MIN_VALUE, ProgramInfo("__UNI__A", "1", "10") - ProgramInfo("__UNI__B", "1", "3"))
        assertEquals(Int.MIN_VALUE, ProgramInfo("__UNI__A", "1", "x") - ProgramInfo("__UNI__A", "1", "3"))
    }

    /** An observer that records each result or error it is given. */
    private fun recorder(into: MutableList<Any?>) = object : TaskManager.Observer {
        override fun success(result: Any?) { into += result }
        override fun error(e: Exception) { into += e }
    }

    @Test
    fun tasksKeepTheirFirstResult() {
        val tasks = TaskManager.instance
        // create registers the task, so find returns that same object.
        val task = tasks.create()
        assertSame(task, tasks.find(task.id))
        val seen = mutableListOf<Any?>()
        task.register(recorder(seen))
        // Only the first setResult reaches the observer, and after it the task can no longer be
        // found.
        task.setResult("first")
        task.setResult("second")
        assertEquals(listOf<Any?>("first"), seen)
        assertNull(tasks.find(task.id))

        // Tasks made within one millisecond are each found by their own id.
        val made = List(50) { tasks.create() }
        made.forEach { assertSame(it, tasks.find(it.id)) }
        // Giving each task a result removes it from TaskManager, as checked for the first task
        // above.
        made.forEach { it.setResult() }

        // Each observer is told once, whoever registers or leaves after the result.
        val boom = Exception("boom")
        val early = mutableListOf<Any?>()
        val late = mutableListOf<Any?>()
        // The Exception is given as a result. The observer registered after that still receives it
        // once, and unRegister afterwards does not undo this.
        val failed = tasks.create().apply { register(recorder(early)) }
        failed.setResult(boom)
        val lateObserver = recorder(late)
        failed.register(lateObserver)
        failed.unRegister(lateObserver)
        assertEquals(listOf<Any?>(boom), early)
        assertEquals(listOf<Any?>(boom), late)
    }

    @Test
    fun jsonConversions() {
        // success gives code 0 with an empty data object; failure gives code 1 and adds
        // error.message.
        assertEquals("""{"code":0,"data":{}}""", Response.success().toJSONString())
        assertEquals("""{"code":1,"data":{},"error":{"message":"m"}}""", Response.failure("m").toJSONString())
        val gson = JsonObject().apply { addProperty("a", 1); addProperty("k", "x") }
        // Gson and fastjson objects convert both ways with the same keys and values.
        assertEquals(JSONObject(mapOf("a" to 1, "k" to "x")), gson.toFastJsonObject())
        assertEquals(gson, JSONObject(mapOf("a" to 1, "k" to "x")).toGsonObject())
        assertEquals("x", gson.getString("k"))
        assertNull(toJSONString(null))
        // Fields missing from the JSON keep Prompt's defaults.
        assertEquals(Prompt(title = "t"), JSONObject(mapOf("title" to "t")).toObject(Prompt::class.java))

        val prompts = Prompts("en", mapOf("en" to Prompt("t", "c", "ok", "no", true)))
        // Gson writes Prompts flat: fallback_language sits beside one key per language, not inside
        // a nested map.
        assertEquals(setOf("fallback_language", "en"), GSON.toJsonTree(prompts).asJsonObject.keySet())
        assertEquals(prompts, GSON.fromJson(GSON.toJson(prompts), Prompts::class.java))
        // A JSON array read as Prompts yields null instead of throwing.
        assertNull(GSON.fromJson("[]", Prompts::class.java))

        // The payload uses the server's keys, such as the capitalised Android, download_url and
        // prompt. Its flat Prompts must map into the same objects as those built directly below.
        val payload = """{"enable":{"Android":true},"torrilio":[{"appid":"a","version":"1.0.0","download_url":"u",
            "mandatory":true,"prompt":{"fallback_language":"en","en":{"title":"t"}}}],
            "native":{"version":{"Android":"1.0.1"},"download_url":{"Android":"d"}}}"""
        val expected = TorriLioCollection(
            Enable(true),
            listOf(App("a", "1.0.0", "u", true, Prompts("en", mapOf("en" to Prompt(title = "t"))))),
            Native(Version(android = "1.0.1"), downloadUrl = DownloadURL(android = "d")),
        )
        assertEquals(expected, GSON.fromJson(payload, TorriLioCollection::class.java))
    }
}
