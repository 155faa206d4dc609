package app.api

import i.c0
import i.e
import i.e0
import i.x
import java.io.IOException

class CacheControlInterceptor : x {
    @Throws(IOException::class)
    override fun intercept(chain: x.a): e0 {
        val request = chain.request()
        val builder: c0.a = request.h()
        // Every request passing through this interceptor gets e.n applied before proceeding.
        builder.c(e.n)
        return chain.a(builder.b())
    }
}
