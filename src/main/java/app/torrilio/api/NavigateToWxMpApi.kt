/*
 * Handles navigateToWxMP by building a WeChat WXLaunchMiniProgram request from the incoming appId,
 * path, extraData and envVersion, then sending it through WXAPI. A failed send raises
 * SdkRuntimeException; otherwise the result is null.
 */
package app.torrilio.api

import android.content.Context
import app.core.TorriLioEvent
import app.core.WXAPI
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.annotation.JSONField
import com.google.gson.annotations.SerializedName
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP
import sdk.exception.SdkRuntimeException
import sdk.helper.toJSONString

class NavigateToWxMpApi : TorriLioEvent<NavigateToWxMpApi.NavigateToWxMpRequest>("navigateToWxMP", NavigateToWxMpApi.NavigateToWxMpRequest::class.java) {

    override fun process(ctx: Context, sdk: DCUniMPSDK, torriLio: IUniMP, request: NavigateToWxMpRequest?): JSON? {
        val req = WXLaunchMiniProgram.Req()
        // userName carries the target mini program's appId. A null request or appId throws
        // IllegalArgumentException, and the smart cast lets the lines below use request directly.
        req.userName = request?.appId
                ?: throw IllegalArgumentException("appId")
        req.path = request.path
        // extraData is serialized to a string for extData through the toJSONString helper.
        req.extData = toJSONString(request.extraData)
        // The type comes from toWxMiniProgramType, which lowercases first. For example, "Trial"
        // becomes "trial" and gives the preview type, while null or any unrecognized value falls
        // back to the release type.
        req.miniprogramType = request.envVersion.toWxMiniProgramType()

        if (!WXAPI.sendReq(req)) {
            throw SdkRuntimeException("unable to open wechat miniprogram")
        }

        return null
    }

    data class NavigateToWxMpRequest(
        @SerializedName("appId") @JSONField(name = "appId") val appId: String? = null,
        @SerializedName("path") @JSONField(name = "path") val path: String? = null,
        @SerializedName("extraData") @JSONField(name = "extraData") val extraData: JSONObject? = null,
        @SerializedName("envVersion") @JSONField(name = "envVersion") val envVersion: String? = null
    )
}
