/*
 * Keeps one process-wide language tag. The getter loads it lazily from shared preferences under
 * "SP_LANGUAGE" into a memory field. The setter writes to both, and only the memory field is
 * guarded by the instance lock.
 */
package app.core

import android.content.SharedPreferences
import java.util.Locale

class LanguageStore private constructor() {
    companion object {
        val instance: LanguageStore by lazy { LanguageStore() }
    }

    private val diskCache: SharedPreferences by lazy { SP }
    private var memoryCache: String? = null

    var language: String?
        get() {
            synchronized(this) {
                if (memoryCache == null) {
                    // A stored tag wins. With none, the device locale's tag, e.g. "en-US", is
                    // cached in memory only and never written to disk.
                    memoryCache = diskCache.getString("SP_LANGUAGE", null)
                }
                if (memoryCache == null) {
                    memoryCache = Locale.getDefault().toLanguageTag()
                }
                return memoryCache
            }
        }
        set(value) {
            synchronized(this) {
                memoryCache = value
            }
            // Null clears the stored key, so the next read falls back to the current locale again.
            if (value == null) {
                diskCache.edit().remove("SP_LANGUAGE").apply()
            } else {
                diskCache.edit().putString("SP_LANGUAGE", value).apply()
            }
        }
}
