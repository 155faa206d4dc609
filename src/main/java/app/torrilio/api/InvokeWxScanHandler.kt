/*
 * Handles the "invokeWxScanQrcode" event by calling the context's wxScan extension. It returns
 * null and does not read the SDK, the mini-program or the request.
 */
package app.torrilio.api

import android.content.Context

import com.alibaba.fastjson.JSON

import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP

import app.core.TorriLioEvent
import app.util.wxScan

/**
 * uniMP手动调用扫一扫
 */
class InvokeWxScanHandler : TorriLioEvent<Unit>("invokeWxScanQrcode") {
    override fun process(ctx: Context, sdk: DCUniMPSDK, torriLio: IUniMP, request: Unit?): JSON? {
        ctx.wxScan()
        return null
    }
}
