/*
 * Robolectric tests for the host events a mini program sends, answered through AppRegistry. Before
 * each test, the caller package (version 1.2.3) is released, a config listing it and __UNI__I is
 * stored, and the caller is opened. send() fires an event from a running mini program and blocks
 * until the answer arrives. The tests cover user info, version, language, navigation, token sync,
 * WeChat login, sharing and scanning with and without WeChat installed, and the routing of WeChat
 * replies by callback id. They also cover share text and thumbnail limits, and reloading the user
 * profile over HTTPS with its log lines.
 */
package com.dralavel.uniapp

import android.graphics.Bitmap
import android.graphics.Color
import app.core.LanguageStore
import app.core.SP
import app.core.TorriLioManager
import app.core.TorriLioStack
import app.core.UserManager
import app.torrilio.api.toWxMiniProgramType
import app.util.appKv
import app.wechat.callback.WX_CALLBACK_ID
import com.alibaba.fastjson.JSONObject
import com.dralavel.uniapp.http.App
import com.dralavel.uniapp.services.DiskInstallService
import com.dralavel.uniapp.wx.WXEntryActivity
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import io.dcloud.feature.sdk.DCUniMPSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sdk.helper.ReflectFieldAccessor
import sdk.helper.setCompressedThumbImage
import sdk.helper.setDescription
import sdk.helper.setTitle
import kotlin.random.Random

class EventsTest : AppTest() {
    /**
     * This is the mini program id that sends events unless a test names another.
     */
    private val caller = "__UNI__H"

    @Before
    fun openCaller() {
        release(caller, "1.2.3")
        // Only apps listed in the config can be opened by the manager in these tests.
        putConfig(App(caller, "1.2.3"), App("__UNI__I", "1.0.0"))
        TorriLioManager.getInstance().openTorriLio(appId = caller)
        waitForOpen(caller)
    }

    /** The mini program sends [event]; returns the host's answer. */
    private fun send(event: String, vararg data: Pair<String, Any?>, from: String = caller): JSONObject {
        // The answer is set later on another thread. waitUntil polls it while idling the main
        // looper.
        var answer: Any? = null
        // The sender's appId is what AppRegistry looks up in TorriLioStack to pick the target mini
        // program.
        running(from)!!.sendHostEvent(event, JSONObject(mapOf(*data))) { answer = it }
        waitUntil("the answer to $event") { answer != null }
        return answer as JSONObject
    }

    /**
     * Gives null for a success answer, which has no "error" object.
     */
    private fun JSONObject.failure(): String? = getJSONObject("error")?.getString("message")

    @Test
    fun userInfoIsCachedWithoutCallbackIdAndReadBack() {
        // Before anything is cached, getUserInfo fails.
        assertEquals("Not Login In Exception", send("getUserInfo").failure())
        // The "callbackId" field is dropped from the stored user info.
        val cached = send("cacheUserInfo", "token" to "tk", "name" to "Li", "callbackId" to "cb")
        assertEquals(JSONObject(mapOf("token" to "tk", "name" to "Li")), cached.getJSONObject("data"))
        assertEquals(JSONObject(mapOf("token" to "tk", "name" to "Li")), send("getUserInfo").getJSONObject("data"))
    }

    @Test
    fun versionLanguageAndUnknownEvents() {
        // The code "123" comes from keeping only the digits of "1.2.3" when the test package is
        // built.
        assertEquals(JSONObject(mapOf("name" to "1.2.3", "code" to "123")), send("getVersion").getJSONObject("data"))

        assertEquals(0, send("setLanguage", "language" to "en").getIntValue("code"))
        assertEquals("en", SP.getString("SP_LANGUAGE", null))
        // Omitting "language" removes the stored key, and the language falls back to the default
        // locale's tag.
        send("setLanguage")
        assertFalse(SP.contains("SP_LANGUAGE"))
        assertEquals(java.util.Locale.getDefault().toLanguageTag(), LanguageStore.instance.language)

        // An unknown name fails with process's message.
        assertEquals("unknown event: nope", send("nope").failure())
    }

    @Test
    fun navigationEvents() {
        release("__UNI__I", "1.0.0")
        // The path and extraData travel to the newly opened mini program.
        send("navigateToTorriLio", "appId" to "__UNI__I", "path" to "pages/a", "extraData" to mapOf("k" to 1))
        waitForOpen("__UNI__I")
        assertEquals("pages/a", running("__UNI__I")!!.currentPageUrl)
        assertEquals(1, running("__UNI__I")!!.extraData!!.getInt("k"))
        assertEquals("appId can not be null", send("navigateToTorriLio").failure())

        val back = running("__UNI__I")!!
        // Going back closes the mini program that sent the event.
        send("navigateBackTorriLio")
        assertFalse(back.isRunning)
    }

    @Test
    fun backToARootThatDoesNotRunClosesAllAndTracksTheRoot() {
        val root = TorriLioStack.ROOT_APP_ID
        for (id in listOf("__UNI__I", root)) release(id, "1.0.0")
        putConfig(App(caller, "1.2.3"), App("__UNI__I", "1.0.0"), App(root, "1.0.0"))
        TorriLioManager.getInstance().openTorriLio(appId = "__UNI__I")
        waitForOpen("__UNI__I")

        // The root is not running when __UNI__I asks for it. Every running mini program is closed,
        // only the root runs afterwards, and it becomes the tracked top.
        assertEquals(0, send("navigateToRootTorriLio", from = "__UNI__I").getIntValue("code"))
        waitForOpen(root)
        assertEquals(listOf(root), synchronized(DCUniMPSDK.getInstance().running) { DCUniMPSDK.getInstance().running.map { it.appid } })
        assertSame(running(root), TorriLioStack.instance.get())
    }

    @Test
    fun backToARootKeepsItTrackedWhenTheEngineReportsClosesLater() {
        val root = TorriLioStack.ROOT_APP_ID
        release(root, "1.0.0")
        // Opening unchecked twice gives two root instances, oldest first.
        repeat(2) { TorriLioManager.getInstance().openTorriLioUnChecked(app, root) }
        val (oldest, newer) = synchronized(DCUniMPSDK.getInstance().running) { DCUniMPSDK.getInstance().running.filter { it.appid == root } }

        // The engine tells of a close once the mini program is gone: hold the reports until backRoot is done.
        val sdk = DCUniMPSDK.getInstance()
        // The engine's real close callback is read so it can be restored and fed the recorded
        // reports afterwards.
        val report = ReflectFieldAccessor.get(sdk, "closeCallback") as DCUniMPSDK.CloseCallback
        val closed = mutableListOf<String?>()
        sdk.setTorriLioOnCloseCallBack { closed += it }
        assertEquals(0, send("navigateToRootTorriLio").getIntValue("code"))
        sdk.setTorriLioOnCloseCallBack(report)
        closed.forEach(report::onClose)

        // Only the newer root is closed. The oldest remains both the top and the instance tracked
        // for the root id.
        assertFalse(newer.isRunning)
        assertSame(oldest, TorriLioStack.instance.get())
        assertSame(oldest, TorriLioStack.instance[root])
    }

    @Test
    fun syncTokenStoresItAndStartsDiskInstall() {
        // The token is kept in the "app" preferences, and DiskInstallService is started.
        assertEquals(0, send("syncToken", "token" to "abc").getIntValue("code"))
        assertEquals("abc", app.appKv().getString("token", null))
        assertEquals(DiskInstallService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals("token can no be null", send("syncToken").failure())
    }

    @Test
    fun weChatEventsFailWithoutWeChat() {
        // Without WeChat installed each WeChat event fails with its own message, but the callback
        // id is still recorded.
        assertEquals("fail to pull up Wechat", send("loginWithWechat", "callbackId" to "cb1").failure())
        assertEquals("cb1", WX_CALLBACK_ID)
        assertEquals("unable to open wechat miniprogram", send("navigateToWxMP", "appId" to "gh_1").failure())
        // A missing appId fails with just "appId".
        assertEquals("appId", send("navigateToWxMP").failure())
        assertEquals("fail to share weixin webpage", send("shareWxWebpageObject", "webpageUrl" to "https://docs.example/").failure())
        assertEquals("webpageUrl can not be null", send("shareWxWebpageObject").failure())
        assertEquals("userName can not be null", send("shareWxMiniProgramObject", "imageUrl" to "x").failure())
        assertEquals("imageUrl can not be null", send("shareWxMiniProgramObject", "userName" to "gh_1").failure())

        // With a real PNG served locally, this call gets past the argument checks and still fails
        // to share.
        val image = serve(mapOf("/i.png" to png(64, 64))).url("/i.png").toString()
        assertEquals(
            "fail to share weixin mini program",
            send("shareWxMiniProgramObject", "userName" to "gh_1", "imageUrl" to image).failure()
        )
        // Scanning answers with no error even without WeChat.
        assertEquals(null, send("invokeWxScanQrcode").failure())
        // Mode names match case-insensitively: "develop" → 1 and "Trial" → 2. "release" and null
        // both fall to 0.
        assertEquals(listOf(1, 2, 0, 0), listOf("develop", "Trial", "release", null).map { it.toWxMiniProgramType() })
    }

    @Test
    fun weChatLoginAndScanReachWeChat() {
        // WeChat is now installed, signed as the SDK expects, and has a launcher activity.
        installWeChat()
        assertEquals(0, send("loginWithWechat", "callbackId" to "cb2").getIntValue("code"))
        val login = startedIntent("WeChat's login") { it.component?.packageName == "com.tencent.mm" }
        // The login request is decoded from the started intent's extras.
        assertEquals("snsapi_userinfo", SendAuth.Req().apply { fromBundle(login.extras) }.scope)

        // The scene name "WXSceneTimeline" is mapped to the SDK's timeline constant.
        send("shareWxWebpageObject", "webpageUrl" to "https://docs.example/", "title" to "T", "scene" to "WXSceneTimeline")
        val share = startedIntent("WeChat's share") { it.component?.packageName == "com.tencent.mm" }
        val req = SendMessageToWX.Req().apply { fromBundle(share.extras) }
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene)
        assertEquals("T", req.message.title)

        send("invokeWxScanQrcode")
        // The scanner launch is recognised by the shortcut extra that wxScan adds.
        startedIntent("WeChat's scanner") { it.getBooleanExtra("LauncherUI.From.Scaner.Shortcut", false) }
    }

    @Test
   fun weChatAnswersReachTheMiniProgramOnce() {
        // Starting from null keeps an id left over from another test out of the results.
        WX_CALLBACK_ID = null
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        val top = running(caller)!!
        // This count is compared later to show that the mini program was brought forward again.
        val shown = top.shownCount

        // Each WeChat response is paired with the id current when it arrives. Only cb1 (auth code)
        // and cb2 (cancel) must reach the mini program. cb3's launch reply and a second auth reply
        // must not.
        WX_CALLBACK_ID = "cb1"
        entry.onResp(SendAuth.Resp().apply { errCode = 0; code = "CODE" })
        WX_CALLBACK_ID = "cb2"
        entry.onResp(WXLaunchMiniProgram.Resp().apply { errCode = -2; errStr = "cancel" })
        WX_CALLBACK_ID = "cb3"
        entry.onResp(WXLaunchMiniProgram.Resp().apply { errCode = 0; extMsg = "WeChat" })
        entry.onResp(SendAuth.Resp().apply { errCode = 0; code = "AGAIN" })
        waitUntil("two answers") { synchronized(top.received) { top.received.size } >= 2 }
        // The pause lets any extra, unwanted answer arrive before the list is checked.
        Thread.sleep(200)

        // Each answer is sent from the worker pool, so they may arrive in any order.
        val received = synchronized(top.received) { top.received.sortedBy { it.first } }
        assertEquals(listOf("cb1", "cb2"), received.map { it.first })
        assertEquals("CODE", (received[0].second as JSONObject).getString("data"))
        // A failed reply reports WeChat's code and message in this fixed format.
        assertEquals("error from wechat, code:-2, msg:cancel", (received[1].second as JSONObject).failure())
        // No id is left for a later response.
        assertNull(WX_CALLBACK_ID)
        assertTrue(top.shownCount > shown)
        assertTrue(entry.isFinishing)
    }

    @Test
    fun shareMessagesCapTheThumbnailAndCutLongTexts() {
        // Seeded random pixels keep the 600×600 image from compressing trivially. The thumbnail
        // must still fit in 60 × 1024 = 61,440 bytes.
        val random = Random(7)
        val bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)
        for (x in 0 until 600) for (y in 0 until 600) bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)))
        val message = WXMediaMessage()
        message.setCompressedThumbImage(bitmap)
        assertTrue(message.thumbData.size <= 60 * 1024)

        // A 513-character title is cut to 500 plus "...", while one of 512 is kept whole. A
        // 1,025-character description becomes 1,000 plus "...".
        message.setTitle("t".repeat(513))
        assertEquals("t".repeat(500) + "...", message.title)
        message.setTitle("t".repeat(512))
        assertEquals(512, message.title.length)
        message.setDescription("d".repeat(1025))
        assertEquals("d".repeat(1000) + "...", message.description)
    }

    @Test
    fun userProfileIsRefreshedAfterARestart() {
        // The profile endpoint is served over HTTPS on port 443.
        val server = serve(mapOf("/api/v1/enduser/user-profile" to """{"name":"Li"}""".toByteArray()), port = 443, https = true)
        val users = UserManager.getInstance()
        // After stop, with nothing saved, get returns null and makes no request.
        users.stop()
        assertNull(users.get())
        assertEquals(0, server.requestCount)

        // Saving a token and clearing memory makes the next get fetch the profile with a Bearer
        // header.
        users.save(JsonObject().apply { addProperty("token", "tk") })
        users.stop()
        var fetched: JsonObject? = null
        val logs = httpLogs("OkHttp") { fetched = users.get() }
        val user = fetched!!
        assertEquals("Bearer tk", server.takeRequest().getHeader("authorization"))
        // The log has the request and status lines, not the token or the profile.
        assertEquals("--> GET https://api.example/api/v1/enduser/user-profile", logs[0].message)
        assertTrue(logs[1].message, logs[1].message.matches(Regex("<-- 200 .*/user-profile \\(\\d+ms\\)")))
        assertEquals("Li", user.getAsJsonObject("userInfo").get("name").asString)
        assertEquals("tk", user.get("token").asString)
        users.stop()
        // After another stop, get returns an equal user.
        assertEquals(user, users.get())
    }
}
