/*
 * Handles the "syncToken" event. It stores the given token under the key "token" in the store
 * returned by appKv, then starts DiskInstallService. The call returns null.
 */
package app.torrilio.api

import android.content.Context
import android.content.Intent

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.annotation.JSONField
import com.google.gson.annotations.SerializedName
import com.dralavel.uniapp.services.DiskInstallService

import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP

import app.core.TorriLioEvent
import app.util.appKv
import sdk.exception.SdkRuntimeException

/**
 * uniMP同步token
 */
class SyncTokenHandler : TorriLioEvent<SyncTokenHandler.Companion.Request>(
    "syncToken",
    SyncTokenHandler.Companion.Request::class.java
) {
    override fun process(
        ctx: Context,
        sdk: DCUniMPSDK,
        torriLio: IUniMP,
        request: Companion.Request?
    ): JSON? {
        // A null request or a null token throws SdkRuntimeException. In that case nothing is
        // stored and the service is not started.
        val token = request?.token ?: throw SdkRuntimeException("token can no be null")
        // commit() finishes the write before startService runs. Its boolean result is not checked.
        ctx.appKv().edit().putString("token", token).commit()
        ctx.startService(Intent(ctx, DiskInstallService::class.java))
        return null
    }

    companion object {
        data class Request(
            @SerializedName("token")
            @JSONField(name = "token")
            val token: String? = null
        )
    }
}
