/*
 * Handles loginWithWechat by asking WXAPI to start a login. On success the event returns null.
 */
package app.torrilio.api

import android.content.Context
import app.core.TorriLioEvent
import app.core.WXAPI
import com.alibaba.fastjson.JSON
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP
import sdk.exception.SdkRuntimeException
import sdk.helper.login

class LoginWithWechatApi : TorriLioEvent<Unit>("loginWithWechat") {

    override fun process(ctx: Context, sdk: DCUniMPSDK, torriLio: IUniMP, arg: Unit?): JSON? {
        // A false return from WXAPI.login() is reported as a SdkRuntimeException carrying a
        // failure message.
        if (!WXAPI.login()) {
            throw SdkRuntimeException("fail to pull up Wechat")
        }
        return null
    }
}
