/*
 * Handles the "shareWxWebpageObject" event. It requires a webpage URL and maps the scene name to a
 * SendMessageToWX scene constant. It then passes these, along with title, description and image
 * URL, to WXAPI.shareWebPage. If that call returns false, process throws SdkRuntimeException; on
 * success it returns null.
 */
package app.torrilio.api

import android.content.Context

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.annotation.JSONField
import com.google.gson.annotations.SerializedName
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX

import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP

import java.io.IOException

import app.core.TorriLioEvent
import app.core.WXAPI
import sdk.exception.NullArgumentException
import sdk.exception.SdkRuntimeException
import sdk.helper.shareWebPage

/**
 * torriLio SDK调用微信分享H5页面API
 */
class ShareWebpageHandler : TorriLioEvent<ShareWebpageHandler.Request>(
    "shareWxWebpageObject",
    Request::class.java
) {
    data class Request(
        @SerializedName("title")
        @JSONField(name = "title")
        val title: String? = null,
        @SerializedName("imageUrl")
        @JSONField(name = "imageUrl")
        val imageUrl: String? = null,
        @SerializedName("description")
        @JSONField(name = "description")
        val description: String? = null,
        @SerializedName("webpageUrl")
        @JSONField(name = "webpageUrl")
        val webpageUrl: String? = null,
        @SerializedName("scene")
        @JSONField(name = "scene")
        val scene: String? = null
    )

    @Throws(IOException::class)
    override fun process(
        ctx: Context,
        sdk: DCUniMPSDK,
        torriLio: IUniMP,
        request: Request?
    ): JSON? {
        /**
         * Throws NullArgumentException when either the request or its webpageUrl is null.
         * webpageUrl is the only required field; title, description and imageUrl may stay null.
         */
        val webpageUrl = request?.webpageUrl ?: throw NullArgumentException("webpageUrl")
        /**
         * Only the exact string "WXSceneTimeline" selects the timeline scene. Null,
         * "WXSceneSession" or any other value, such as "timeline", falls through to
         * WXSceneSession.
         */
        if (!WXAPI.shareWebPage(
                webpageUrl,
                request.title,
                request.description,
                request.imageUrl,
                when (request.scene) {
                    "WXSceneSession" -> SendMessageToWX.Req.WXSceneSession
                    "WXSceneTimeline" -> SendMessageToWX.Req.WXSceneTimeline
                    else -> SendMessageToWX.Req.WXSceneSession
                }
            )
        ) {
            throw SdkRuntimeException("fail to share weixin webpage")
        }
        return null
    }
}
