package app.torrilio.api

import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject

// Maps the mini program env version to the WeChat mini program type
fun String?.toWxMiniProgramType(): Int = when (this?.lowercase()) {
    "develop" -> WXMiniProgramObject.MINIPROGRAM_TYPE_TEST
    "trial" -> WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW
    else -> WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
}
