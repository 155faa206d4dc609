/*
 * Stores the collection as JSON under a single preference key. Writing uses the collection's own
 * toJSONString while reading uses GSON, so the two formats must stay compatible.
 */
package app.core

import android.annotation.SuppressLint
import android.content.SharedPreferences
import app.api.TorriLioCollection

/**
 * Returns null when the key is absent.
 */
private fun getTorriLioCollection(preferences: SharedPreferences): TorriLioCollection? {
    val torriLioCollectionJSON: String? = preferences.getString("SP_TORRILIO_COLLECTION", null)
    return if (torriLioCollectionJSON != null)
    GSON.fromJson(torriLioCollectionJSON, TorriLioCollection::class.java) else null
}

/**
 * commit() writes synchronously, so the value is on disk when this returns. Passing null removes
 * the key.
 */
@SuppressLint("ApplySharedPref")
internal fun setTorriLioCollection(preferences: SharedPreferences, torriLioCollection: TorriLioCollection?) {
    if (torriLioCollection == null) {
        preferences.edit().remove("SP_TORRILIO_COLLECTION").commit()
    } else {
        preferences.edit()
            .putString(
                "SP_TORRILIO_COLLECTION",
                torriLioCollection.toJSONString()
            )
            .commit()
    }
}
