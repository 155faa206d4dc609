/*
 * Handles the cacheUserInfo event. It strips the callbackId key from the incoming JSON object,
 * saves what remains through UserManager, and returns that same object as the result.
 */
package app.torrilio.api

import android.annotation.SuppressLint
import android.content.Context
import app.core.TorriLioEvent
import app.core.UserManager
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP
import sdk.helper.toGsonObject

class CacheUserInfoApi : TorriLioEvent<JSONObject>("cacheUserInfo", JSONObject::class.java) {
    private val manager get() = UserManager.getInstance()

    @SuppressLint("ApplySharedPref")
    override fun process(ctx: Context, sdk: DCUniMPSDK, torriLio: IUniMP, arg: JSONObject?): JSON? {
        // The key is removed before saving, so callbackId is neither stored nor echoed back. When
        // arg is null, nothing is removed and null is returned.
        arg?.remove("callbackId")
        manager.save(arg?.toGsonObject())
        return arg
    }

}
