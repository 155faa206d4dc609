/*
 * Builds and sends WeChat requests for login authorization, mini-program shares and web page
 * shares. The share builders attach a thumbnail through setCompressedThumbImage, which re-encodes
 * the image until it fits a byte limit, and cap title and description length before passing the
 * request to sendReq, whose result they return.
 */
package sdk.helper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.common.downloadBitmap
import app.support.d
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.io.ByteArrayOutputStream
import kotlin.math.ceil

/**
 * Thumbnail byte limit for web page shares: 61440 bytes.
 */
private const val THUMB_MAX_SIZE = 60.0 * 1024.0

/**
 * Larger limit for mini-program shares: 122880 bytes.
 */
private const val THUMB_MAX_SIZE_MINI_PROGRAM = 120.0 * 1024.0

/**
 * Sends an authorization request with a fixed scope and state; the result is that of sendReq.
 */
fun IWXAPI.login() = sendReq(SendAuth.Req().also {
    it.scope = "snsapi_userinfo"
    it.state = "wechat_sdk_demo_test"
})

fun WXMediaMessage.setCompressedThumbImage(bm: Bitmap, max: Double = THUMB_MAX_SIZE) {
    var input = bm.run {
        ByteArrayOutputStream().use {
            compress(Bitmap.CompressFormat.JPEG, 85, it)
            it.toByteArray()
        }
    }
    var tryCount = Int.MAX_VALUE
    // Each pass downsamples by the ratio of size to limit, rounded up, so a 300 KB JPEG against a
    // 120 KB limit gives inSampleSize 3; it then re-encodes at quality 85 and checks the size
    // again.
    while (input.size > max && tryCount > 0) {
        val options = BitmapFactory.Options().apply {
            inSampleSize = ceil(1.0 * input.size / max).toInt()
        }
        val bitmap = BitmapFactory.decodeByteArray(input, 0, input.size, options)
        input = bitmap.run {
            ByteArrayOutputStream().use {
                compress(Bitmap.CompressFormat.JPEG, 85, it)
                it.toByteArray()
            }
        }
        // Recycle failures are ignored so the loop keeps going.
        try {
            bitmap.recycle()
        } catch (e: Exception) {

        }
        tryCount--
    }
    d(msg = "setCompressedThumbImage, ${input.size / 1024}KB")
    thumbData = input
}

fun WXMediaMessage.setDescription(description: String?) {
    // Text over 1024 characters becomes its first 1000 plus an ellipsis, 1003 characters in all.
    this.description = if (description != null && description.length > 1024) {
        description.substring(0, 1000) + "..."
    } else {
        description
    }
}

fun WXMediaMessage.setTitle(title: String?) {
    // The same cut applies to titles: anything over 512 characters becomes 503.
    this.title = if (title != null && title.length > 512) {
        title.substring(0, 500) + "..."
    } else {
        title
    }
}

fun IWXAPI.shareMiniProgram(
    userName: String,
    image: String,
    title: String? = null,
    description: String? = null,
    path: String? = null,
    webPageUrl: String? = null,
    withShareTicket: Boolean? = null,
    type: Int = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE,
): Boolean {
    // An empty userName or image throws before anything is built.
    if (userName.isEmpty()) {
        throw RuntimeException("userName should not be empty")
    }
    if (image.isEmpty()) {
        throw RuntimeException("image should not be empty")
    }
    val req = SendMessageToWX.Req()
    req.scene = SendMessageToWX.Req.WXSceneSession
    val message = WXMediaMessage()
    val miniProgram = WXMiniProgramObject()
    miniProgram.userName = userName
    miniProgram.path = path
    miniProgram.miniprogramType = type
    if (withShareTicket != null) {
        miniProgram.withShareTicket = withShareTicket
    }
    // The web page fallback is webPageUrl, then path, then /index when both are null or empty.
    miniProgram.webpageUrl =
        if (!webPageUrl.isNullOrEmpty()) {
            webPageUrl
        } else if (!path.isNullOrEmpty()) {
            path
        } else {
            "/index"
        }

    message.mediaObject = miniProgram
    // The image string goes through downloadBitmap and is compressed to the mini-program limit.
    message.setCompressedThumbImage(downloadBitmap(image), THUMB_MAX_SIZE_MINI_PROGRAM)
    message.setTitle(title)
    message.setDescription(description)
    req.message = message

    return this.sendReq(req)
}

fun IWXAPI.shareWebPage(
    url: String,
    title: String? = null,
    desc: String? = null,
    image: String? = null,
    scene: Int? = null,
): Boolean {
    if (url.isEmpty()) {
        throw IllegalArgumentException("url should not be empty")
    }
    val req = SendMessageToWX.Req()
    // A null scene means a chat session share.
    req.scene = scene ?: SendMessageToWX.Req.WXSceneSession
    val message = WXMediaMessage()
    val web = WXWebpageObject()
    web.webpageUrl = url
    message.mediaObject = web
    // Without an image, no thumbnail is set.
    if (image != null) {
        message.setCompressedThumbImage(downloadBitmap(image))
    }
    message.setTitle(title)
    message.setDescription(desc)
    req.message = message
    return this.sendReq(req)
}
