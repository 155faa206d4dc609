/*
 * Gson model for the update document: an enable flag, a list of App entries under the torrilio
 * key, and Native data.
 */
package app.api

import com.dralavel.uniapp.http.App
import com.dralavel.uniapp.http.Native
import com.google.gson.annotations.SerializedName
import app.core.GSON

data class TorriLioCollection(
    @SerializedName("enable")
    val enable: Enable? = null,

    @SerializedName("torrilio")
    val apps: List<App>? = null,

    @SerializedName("native")
    val native: Native? = null,
) {
    /**
     * Serializes using the shared GSON instance, whose settings decide how null fields appear.
     */
    fun toJSONString(): String {
        return GSON.toJson(this)
    }
}
