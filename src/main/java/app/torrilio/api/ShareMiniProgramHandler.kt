/*
 * Handles the "shareWxMiniProgramObject" event. The base class gets Request::class.java so that
 * incoming data arrives as a Request. process checks that userName and imageUrl are present and
 * then passes every share field to WXAPI.shareMiniProgram. If that call returns false, process
 * throws SdkRuntimeException. On success it returns null, so the caller never gets a JSON payload.
 */
package app.torrilio.api

import android.content.Context

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.annotation.JSONField
import com.google.gson.annotations.SerializedName

import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP

import java.io.IOException

import app.core.TorriLioEvent
import app.core.WXAPI
import sdk.exception.NullArgumentException
import sdk.exception.SdkRuntimeException
import sdk.helper.shareMiniProgram

/**
 * torriLio SDK调用微信分享小程序API
 */
class ShareMiniProgramHandler : TorriLioEvent<ShareMiniProgramHandler.Request>(
    "shareWxMiniProgramObject",
    Request::class.java
) {
    /**
     * Every field is nullable and defaults to null, so a payload missing any key still parses. The
     * Gson and fastjson annotations map the same JSON keys; the key "webpageUrl" fills the
     * property webPageUrl.
     */
    data class Request(
        @SerializedName("imageUrl")
        @JSONField(name = "imageUrl")
        val imageUrl: String? = null,
        @SerializedName("title")
        @JSONField(name = "title")
        val title: String? = null,
        @SerializedName("description")
        @JSONField(name = "description")
        val description: String? = null,
        @SerializedName("webpageUrl")
        @JSONField(name = "webpageUrl")
        val webPageUrl: String? = null,
        @SerializedName("userName")
        @JSONField(name = "userName")
        val userName: String? = null,
        @SerializedName("path")
        @JSONField(name = "path")
        val path: String? = null,
        @SerializedName("withShareTicket")
        @JSONField(name = "withShareTicket")
        val withShareTicket: Boolean? = null,
        @SerializedName("miniprogramType")
        @JSONField(name = "miniprogramType")
        val miniProgramType: String? = null,
        @SerializedName("callbackId")
        @JSONField(name = "callbackId")
        val callbackId: String? = null
    )

    @Throws(IOException::class)
    override fun process(
        ctx: Context,
        sdk: DCUniMPSDK,
        torriLio: IUniMP,
        request: Request?
    ): JSON? {
        /**
         * A null request and a missing userName both throw NullArgumentException("userName").
         * After this line request is smart-cast to non-null, which is why the later request.x
         * reads need no safe call.
         */
        val userName = request?.userName ?: throw NullArgumentException("userName")
        val imageUrl = request.imageUrl ?: throw NullArgumentException("imageUrl")
        /**
         * Title, description, path, webpage URL and the share-ticket flag may still be null here.
         * The miniprogramType string is converted by toWxMiniProgramType before the call.
         */
        if (!WXAPI.shareMiniProgram(
                userName,
                imageUrl,
                request.title,
                request.description,
                request.path,
                request.webPageUrl,
                request.withShareTicket,
                request.miniProgramType.toWxMiniProgramType()
            )
        ) {
            throw SdkRuntimeException("fail to share weixin mini program")
        }
        return null
    }
}
