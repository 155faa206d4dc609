/*
 * Answers the getVersion event with the version info the SDK reports for the calling mini app,
 * looked up by that app's appid.
 */
package app.torrilio.api

import android.content.Context
import app.util.toJSON
import app.core.TorriLioEvent
import com.alibaba.fastjson.JSON
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP

class GetVersionApi : TorriLioEvent<Any>("getVersion") {

    override fun process(ctx: Context, sdk: DCUniMPSDK, torriLio: IUniMP, arg: Any?): JSON? {
        val appid = torriLio.appid
        // With a null or empty appid there is nothing to look up, so the result is null rather
        // than an error.
        if (appid.isNullOrEmpty()) {
            return null
        }
        return sdk.getAppVersionInfo(appid)?.toJSON()
    }
}
