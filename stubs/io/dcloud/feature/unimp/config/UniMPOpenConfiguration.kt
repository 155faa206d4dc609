/*
 * Stand-in for the mini-program engine SDK's open and release options (see io/dcloud/feature/sdk/DCUniMPSDK.kt).
 */
package io.dcloud.feature.unimp.config

import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView
import org.json.JSONObject

class UniMPOpenConfiguration {
    var extraData: JSONObject? = null
    var redirectPath: String? = null
    var splashClass: Class<out IDCUniMPAppSplashView?>? = null
}

class UniMPReleaseConfiguration {
    var wgtPath: String? = null
}
