/*
 * Answers the getUserInfo event with the user record held by UserManager, converted to a fastjson
 * object. The event argument is ignored.
 */
package app.torrilio.api

import android.content.Context
import app.core.TorriLioEvent
import app.core.UserManager
import com.alibaba.fastjson.JSON
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP
import sdk.exception.NotLoginException
import sdk.helper.toFastJsonObject

class GetUserInfoApi : TorriLioEvent<Any>("getUserInfo") {
    private val manager get() = UserManager.getInstance()

    override fun process(ctx: Context, sdk: DCUniMPSDK, torriLio: IUniMP, arg: Any?): JSON? {
        // If get() or the conversion yields null, NotLoginException is thrown instead of returning
        // an empty result.
        return manager.get()?.toFastJsonObject() ?: throw NotLoginException()
    }
}
