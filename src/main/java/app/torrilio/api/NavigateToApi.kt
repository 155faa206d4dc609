/*
 * Handles navigateToTorriLio by opening another mini app through TorriLioManager, using the
 * requested appId, optional start path and optional extra data. openTorriLio takes an org.json
 * JSONObject, so the fastjson extra data is converted on the way.
 */
package app.torrilio.api

import android.content.Context
import app.core.TorriLioEvent
import app.core.TorriLioManager
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.annotation.JSONField
import com.google.gson.annotations.SerializedName
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP
import org.json.JSONObject
import sdk.exception.NullArgumentException

class NavigateToApi : TorriLioEvent<NavigateToApi.NavigateToRequest>("navigateToTorriLio", NavigateToApi.NavigateToRequest::class.java) {

    override fun process(ctx: Context, sdk: DCUniMPSDK, torriLio: IUniMP, request: NavigateToRequest?): JSON? {
        // A null request or a missing appId throws NullArgumentException before anything is
        // opened. After this check, request is smart-cast to non-null.
        val appId = request?.appId ?: throw NullArgumentException("appId")
        TorriLioManager.getInstance().openTorriLio(
                ctx,
                appId,
                request.extraData?.let { JSONObject(JSON.toJSONString(it)) },
                request.path
        )
        return null
    }

    /**
     * Every field defaults to null, and keys are mapped identically for Gson and fastjson.
     */
    data class NavigateToRequest(
        @SerializedName("appId") @JSONField(name = "appId") val appId: String? = null,
        @SerializedName("path") @JSONField(name = "path") val path: String? = null,
        @SerializedName("extraData") @JSONField(name = "extraData") val extraData: com.alibaba.fastjson.JSONObject? = null
    )
}
