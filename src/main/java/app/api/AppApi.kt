/*
 * Retrofit endpoints: one fetches a static JSON document as a raw body, the other fetches a user
 * profile parsed as a JsonObject.
 */
package app.api

import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.Call

interface AppApi {
    @GET("https://static.example/app-update.json")
    fun fetchTorriLioCollection(): Call<ResponseBody>

    /**
     * The token is sent unchanged as the authorization header value.
     */
    @GET("https://api.example/api/v1/enduser/user-profile")
    fun fetchUserProfile(@Header("authorization") token: String): Call<JsonObject>
}
