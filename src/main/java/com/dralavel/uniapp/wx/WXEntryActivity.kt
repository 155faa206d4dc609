/*
 * Relays WeChat SDK callbacks into at most one result delivery, then hands control back and
 * closes. Intents from onCreate and onNewIntent go to WXAPI.handleIntent, which can call back
 * onReq or onResp. An unhandled intent or a thrown exception goes straight to onResult. onResult
 * consumes the pending WX_CALLBACK_ID, submits a SendTorriLioEventTask with the payload or error
 * to the WORKERS pool, calls pullUp on the DCUniMPSDK instance and finishes.
 */
package com.dralavel.uniapp.wx

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import app.common.WORKERS
import app.util.setStatusBarStyle
import app.core.WXAPI
import sdk.helper.pullUp
import app.wechat.callback.PULL_UP_APP_FLAGS
import app.wechat.callback.SendTorriLioEventTask
import app.wechat.callback.WX_CALLBACK_ID
import app.wechat.callback.WechatErrorException
import com.dralavel.base.BaseActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import io.dcloud.feature.sdk.DCUniMPSDK
import java.util.Locale

class WXEntryActivity : BaseActivity(), IWXAPIEventHandler {
    private fun handleIntent(intent: Intent) {
        try {
            // A false return leads to onResult with no data, so the callback id is still cleared
            // and the activity still finishes.
            if (!WXAPI.handleIntent(intent, this)) {
                onResult()
            }
        } catch (e: Exception) {
            onResult(exception = e)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A full-screen transparent view keeps this relay activity visually unobtrusive.
        val view = View(this)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        view.setBackgroundColor(Color.TRANSPARENT)
        setContentView(view)
        setStatusBarStyle()
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onReq(baseReq: BaseReq) {
        // Requests coming from WeChat carry nothing to forward; they only end the activity.
        onResult()
    }

    override fun onResp(baseResp: BaseResp) {
        if (baseResp is SendAuth.Resp) {
            // ERR_OK means success; the auth code is forwarded as data.
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                onResult(data = baseResp.code)
            } else {
                onResult(exception = WechatErrorException(baseResp))
            }
        } else if (baseResp is WXLaunchMiniProgram.Resp) {
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                // The response's extMsg is forwarded as the data string.
                onResult(data = baseResp.extMsg)
            } else {
                onResult(exception = WechatErrorException(baseResp))
            }
        } else {
            onResult()
        }
    }

    private fun onResult(data: String? = null, exception: Exception? = null) {
        Log.d("WXEntryActivity", data.toString())
        // Reading and clearing the shared id first makes delivery one-shot, because a later result
        // sees null and forwards nothing.
        val callbackId = WX_CALLBACK_ID
        WX_CALLBACK_ID = null
        if (!callbackId.isNullOrEmpty()) {
            // results that are pull-up flags are not forwarded to the callback
            if (!PULL_UP_APP_FLAGS.contains(data?.lowercase(Locale.getDefault()))) {
                WORKERS.submit(SendTorriLioEventTask(callbackId, data, exception))
            }
        }
        // This runs even when nothing was forwarded, so every path returns control and closes.
        DCUniMPSDK.getInstance().pullUp(this)
        finish()
    }
}
