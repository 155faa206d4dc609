/*
 * Gson model for a platform flag; a missing Android key leaves android null.
 */
package app.api

import com.google.gson.annotations.SerializedName

data class Enable(
    @SerializedName("Android")
    val android: Boolean? = null,
)
