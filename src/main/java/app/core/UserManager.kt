/*
 * Keeps the signed-in user record (a token plus userInfo) in memory, backed by SharedPreferences
 * through the UserStorage helpers. get() fetches from the network only when memory is empty, and
 * start() refreshes eagerly, logging errors instead of throwing. stop() clears memory alone, so
 * the next get() fetches again. save() writes both caches. All access is synchronised on the
 * instance.
 */
package app.core

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.util.Log
import app.api.AppApi
import com.google.gson.JsonObject
import java.io.IOException

class UserManager private constructor() {
    companion object {
        private const val TAG = "UserManager"

        private val instance: UserManager = UserManager()

        fun getInstance(): UserManager = instance
    }

    private var memoryCache: JsonObject? = null

    private val diskCache: SharedPreferences get() = SP

    private val http: AppApi get() = HTTP

    @SuppressLint("ApplySharedPref")
    @Throws(IOException::class)
    private fun updateFromNetwork() {
        // The token is taken from memory, else from disk, else the method returns. Without a token
        // no request is made and memory stays null.
        val token = memoryCache?.getToken()
            ?: diskCache.getUserInfo()?.getToken()
            ?: return
        // A missing body throws here; start() logs that error, but get() passes it to its caller.
        val userInfo = http.fetchUserProfile("Bearer $token").execute().body()!!
        val record = JsonObject()
        record.addProperty("token", token)
        record.add("userInfo", userInfo)

        memoryCache = record
        diskCache.setUserInfo(record)
    }

    @Throws(IOException::class)
    fun get(): JsonObject? = synchronized(this@UserManager) {
        if (memoryCache == null) {
            updateFromNetwork()
        }
        // A deep copy is returned so callers cannot change the cached record.
        memoryCache?.deepCopy()
    }

    @SuppressLint("ApplySharedPref")
    fun save(userInfoRec: JsonObject?) {
        synchronized(this@UserManager) {
            memoryCache = userInfoRec
            diskCache.setUserInfo(userInfoRec)
        }
    }

    fun start() = synchronized(this) {
        // 不用抛错
        try {
            updateFromNetwork()
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    fun stop() {
        synchronized(this@UserManager) {
            // Only the memory copy is cleared; the disk record stays for the next refresh.
            memoryCache = null
        }
    }

}
