/*
 * Wires the navigateBackTorriLio event to a single back() call on the shared TorriLioStack. It
 * passes NavigateBackRequest::class.java to TorriLioEvent alongside the event name, and the result
 * is always null.
 */
package app.torrilio.api

import android.content.Context
import app.core.TorriLioStack
import app.core.TorriLioEvent
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.annotation.JSONField
import com.google.gson.annotations.SerializedName
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP

class NavigateBackApi : TorriLioEvent<NavigateBackApi.NavigateBackRequest>("navigateBackTorriLio", NavigateBackApi.NavigateBackRequest::class.java) {

    override fun process(ctx: Context, sdk: DCUniMPSDK, torriLio: IUniMP, arg: NavigateBackRequest?): JSON? {
        // Goes back one step on TorriLioStack. The request is accepted but not consulted.
        TorriLioStack.instance.back()
        return null
    }

    /**
     * Holds an optional extraData object. The key is mapped identically under both Gson and
     * fastjson annotations, so either library reads the same field.
     */
    data class NavigateBackRequest(
        @SerializedName("extraData") @JSONField(name = "extraData") val extraData: JSONObject? = null
    )
}
