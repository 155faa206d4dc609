/*
 * Extension helpers that keep the user record as one JSON string in SharedPreferences and read its
 * token field. Reads return null when nothing is stored. Writes use commit(), so each save
 * finishes before the call returns, and passing null removes the stored record.
 */
package app.core

import android.annotation.SuppressLint
import android.content.SharedPreferences
import com.google.gson.JsonObject

private const val SP_CACHE_USER_INFO = "SP_CACHE_USER_INFO"

internal fun JsonObject.getToken(): String? {
    return get("token")?.asString
}

private fun JsonObject.setToken(token: String?) {
    // A null or empty token removes the field instead of storing a blank value.
    if (token.isNullOrEmpty()) {
        remove("token")
    } else {
        addProperty("token", token)
    }
}

internal fun SharedPreferences.getUserInfo(): JsonObject? {
    // A missing key yields null without parsing.
    return getString(SP_CACHE_USER_INFO, null)?.let {
        GSON.fromJson(it, JsonObject::class.java)
    }
}

@SuppressLint("ApplySharedPref")
internal fun SharedPreferences.setUserInfo(userInfoRec: JsonObject?) {
    if (userInfoRec == null) {
        edit().remove(SP_CACHE_USER_INFO).commit()
    } else {
        edit().putString(SP_CACHE_USER_INFO, GSON.toJson(userInfoRec)).commit()
    }
}
