/*
 * Connects the host app to the mini program engine (DCUniMPSDK). start() installs two callbacks
 * and stop() removes them. An event from a mini program is matched by name to one handler from a
 * fixed list and run on WORKER. Its result or exception is wrapped in a Response and sent back
 * through the engine's callback. process() turns the event's JSON into the handler's argument
 * type, records a WeChat callback id when the handler is a WeChat API, and requires the sending
 * mini program to be tracked by TorriLioStack. Menu clicks are matched by item id.
 */
package app.core

import android.content.Intent
import android.util.Log
import app.common.WORKER
import app.jwt.isWechatApi
import app.torrilio.api.CacheUserInfoApi
import app.torrilio.api.GetUserInfoApi
import app.torrilio.api.GetVersionApi
import app.torrilio.api.InvokeWxScanHandler
import app.torrilio.api.LoginWithWechatApi
import app.torrilio.api.NavigateBackApi
import app.torrilio.api.NavigateToApi
import app.torrilio.api.NavigateToRootApi
import app.torrilio.api.NavigateToWxMpApi
import app.torrilio.api.SetLanguageApi
import app.torrilio.api.ShareMiniProgramHandler
import app.torrilio.api.ShareWebpageHandler
import app.torrilio.api.SyncTokenHandler
import app.util.startActivitySafely
import app.util.toast
import app.util.versionName
import app.wechat.callback.WX_CALLBACK_ID
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.dralavel.uniapp.test.TestActivity
import io.dcloud.feature.sdk.DCUniMPSDK
import sdk.exception.SdkRuntimeException

/**
 * Hands the engine the host's answers: the mini programs' events, by name, and the clicks on the host's menu items.
 */
class AppRegistry private constructor() {

    /**
     * The single instance is created eagerly with the class; the private constructor leaves
     * getInstance as the only way to reach it.
     */
    companion object {
        private const val TAG = "AppRegistry"

        private val instance: AppRegistry = AppRegistry()

        fun getInstance(): AppRegistry = instance
    }

    /**
     * The getter reads DCUniMPSDK.getInstance() on each use instead of keeping a reference.
     */
    private val sdk: DCUniMPSDK get() = DCUniMPSDK.getInstance()

    /**
     * Handlers are keyed by their eventName. associateBy keeps the last one for a duplicate key,
     * so a second handler with the same name would hide the earlier one.
     */
    private val events: Map<String, TorriLioEvent<*>> = listOf(
        CacheUserInfoApi(), GetUserInfoApi(), GetVersionApi(), InvokeWxScanHandler(), LoginWithWechatApi(),
        NavigateBackApi(), NavigateToApi(), NavigateToRootApi(), NavigateToWxMpApi(), SetLanguageApi(),
        ShareMiniProgramHandler(), ShareWebpageHandler(), SyncTokenHandler(),
    ).associateBy { it.eventName }

    /**
     * Each engine event gets one answer: a success carrying process's return value, or a failure
     * carrying the exception.
     */
    private val eventCallback = DCUniMPSDK.EventCallback { appId, event, data, callback ->
        // Handlers may block on the network and may toast: they run on the worker's looper thread.
        WORKER.post {
            val response = try {
                Response.success(process(appId, event, data))
            } catch (e: Exception) {
                Log.e(TAG, "event $event of $appId failed", e)
                Response.failure(e)
            }
            callback.invoke(response.toJSON())
        }
    }

    /**
     * Unknown item ids do nothing. "hqdqym" passes a possibly null page URL, which toast drops.
     */
    private val menuCallback = DCUniMPSDK.MenuClickCallback { appId, itemId ->
        when (itemId) {
            "gotoTestPage" -> APP.startActivitySafely(Intent(APP, TestActivity::class.java))
            "gy" -> toast("${APP.applicationInfo.loadLabel(APP.packageManager)} ${APP.versionName}")
            "hqdqym" -> toast(TorriLioStack.instance[appId]?.currentPageUrl)
        }
    }

    /**
     * The handler is cast to TorriLioEvent<Any> so that the converted argument can be passed
     * without knowing its type here.
     */
    private fun process(appId: String, eventName: String, data: Any?): JSON? {
        @Suppress("UNCHECKED_CAST")
        val event = events[eventName] as? TorriLioEvent<Any>
            ?: throw SdkRuntimeException("unknown event: $eventName")
        // Data that is not a JSONObject gives a null json. The handler then receives a null
        // argument, as does a handler whose dataClz is null.
        val json = data as? JSONObject
        val arg = event.dataClz?.let { json?.toJavaObject(it) }
        // The id is stored before the handler runs, so it is recorded even when the handler then
        // fails. A missing "callbackId" stores null. Other events leave it unchanged.
        if (event.isWechatApi()) {
            WX_CALLBACK_ID = json?.getString("callbackId")
        }
        // This lookup comes after the argument conversion, so a malformed payload fails before the
        // running check.
        val torriLio = TorriLioStack.instance[appId] ?: throw SdkRuntimeException("$appId is not running")
        return event.process(APP, sdk, torriLio, arg)
    }

    /**
     * Calling start again replaces both callbacks rather than adding more.
     */
    fun start() {
        sdk.setOnTorriLioEventCallBack(eventCallback)
        sdk.setDefMenuButtonClickCallBack(menuCallback)
    }

    /**
     * Passing null detaches both callbacks from the engine.
     */
    fun stop() {
        sdk.setOnTorriLioEventCallBack(null)
        sdk.setDefMenuButtonClickCallBack(null)
    }
}
