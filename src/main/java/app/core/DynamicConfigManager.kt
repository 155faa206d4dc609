/*
 * Keeps one in-memory copy of the TorriLio collection, fetched over the network on the first
 * getConfig call and mirrored to disk. The response body is a JWT string that is verified and
 * decoded before Gson parses its payload. getConfig and stop lock the same monitor. After stop
 * clears the cache, the next getConfig fetches again. The fetch blocks the calling thread on
 * network I/O.
 */
package app.core

import android.content.SharedPreferences
import android.util.Log
import app.api.AppApi
import app.api.TorriLioCollection
import app.jwt.verifyAndDecodePayload

class DynamicConfigManager private constructor() {

    companion object {
        private const val TAG = "DynamicConfigManager"
        private val instance = DynamicConfigManager()
        fun getInstance(): DynamicConfigManager = instance
    }

    private val diskCache: SharedPreferences
        get() = SP
    private val http: AppApi
        get() = HTTP

    //缓存可用配置
    private var memoryCache: TorriLioCollection? = null

    /**
     * Any exception thrown here, from an HTTP error status, a null body or a failed verification,
     * propagates out of getConfig before memoryCache is set, so the next call retries.
     */
    private fun updateFromNetwork() {
        val encodedJwtToken = http.fetchTorriLioCollection().execute().body()?.string()
        checkNotNull(encodedJwtToken)
        Log.d(TAG, "updateFromNetwork, encoded jwt token:\n$encodedJwtToken")
        val payloadJSON = verifyAndDecodePayload(encodedJwtToken)
        val torriLioCollection = GSON.fromJson(payloadJSON, TorriLioCollection::class.java)
        this.memoryCache = torriLioCollection // memory cache
        setTorriLioCollection(diskCache, torriLioCollection) // disk cache
        Log.d(TAG, "updateFromNetwork, memoryCache:\n${GSON.toJson(memoryCache)}")
    }

    fun getConfig(): TorriLioCollection? {
        // The lock is held across the network call, so concurrent callers wait for one fetch
        // instead of starting several.
        synchronized(this) {
            if (memoryCache == null) {
                updateFromNetwork()
            }
            return memoryCache
        }
    }

    fun stop() {
        synchronized(this) {
            memoryCache = null
        }
    }
}
