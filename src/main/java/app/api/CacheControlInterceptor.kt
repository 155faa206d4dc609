/*
 * OkHttp interceptor that rebuilds each request so it skips the HTTP cache and the response comes
 * from the network.
 */
package app.api

import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class CacheControlInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // newBuilder starts from the original request, so URL, headers and body stay the same and
        // only the cache control changes.
        val builder: Request.Builder = request.newBuilder()
        // Every request passing through this interceptor gets CacheControl.FORCE_NETWORK applied before proceeding.
        builder.cacheControl(CacheControl.FORCE_NETWORK)
        return chain.proceed(builder.build())
    }
}
