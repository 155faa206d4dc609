package app.torrilio.api

// Maps the mini program env version to the WeChat mini program type
fun String?.toWxMiniProgramType(): Int = when (this?.lowercase()) {
    "develop" -> 1
    "trial" -> 2
    else -> 0
}
