/*
 * Handles setLanguage by writing the requested language into the shared LanguageStore instance.
 * The event always returns null.
 */
package app.torrilio.api

import android.content.Context
import app.core.LanguageStore
import app.core.TorriLioEvent
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.annotation.JSONField
import com.google.gson.annotations.SerializedName
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP

class SetLanguageApi : TorriLioEvent<SetLanguageApi.SetLanguageRequest>("setLanguage", SetLanguageApi.SetLanguageRequest::class.java) {
    private val languageManager get() = LanguageStore.instance

    override fun process(ctx: Context, sdk: DCUniMPSDK, torriLio: IUniMP, request: SetLanguageRequest?): JSON? {
        // A null request or a missing language field hands null to the setter rather than skipping
        // the write.
        languageManager.language = request?.language
        return null
    }

    /**
     * The language key is mapped identically under Gson and fastjson annotations, and it defaults
     * to null.
     */
    data class SetLanguageRequest(@SerializedName("language") @JSONField(name = "language") val language: String? = null)

}
