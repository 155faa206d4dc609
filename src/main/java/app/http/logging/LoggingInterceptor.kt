/*
 * An OkHttp interceptor that logs each call through HttpLogger at INFO under its tag. NONE passes
 * the request through untouched. Other levels log the request line and the status line with the
 * elapsed time. Levels ordered at or after HEADERS add headers, and BODY adds the request body and
 * up to 1 MiB of the response body. readBody also serves the RequestStringifier interface.
 */
package app.http.logging

import android.util.Log
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Logs each request and its response through HttpLogger, as much as the level says.
 */
class LoggingInterceptor private constructor(
    private val level: LogLevel,
    private val tag: String,
) : Interceptor, RequestStringifier {

    /**
     * The defaults are BASIC and the tag "HttpLogging" unless set.
     */
    class Builder {
        private var level = LogLevel.BASIC
        private var tag = "HttpLogging"

        fun setLevel(level: LogLevel) = apply { this.level = level }

        fun tag(tag: String) = apply { this.tag = tag }

        fun build() = LoggingInterceptor(level, tag)
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Nothing is formatted or timed at NONE.
        if (level == LogLevel.NONE) {
            return chain.proceed(request)
        }
        val out = StringBuilder("--> ${request.method} ${request.url}")
        // The enum comparison follows LogLevel's declaration order.
        if (level >= LogLevel.HEADERS) {
            out.appendHeaders(request.headers)
        }
        if (level == LogLevel.BODY && request.body != null) {
            // The request body is written into an in-memory buffer and shown as UTF-8.
            out.append('\n').append(readBody(request))
        }
        log(out)

        // Timing starts after the request has been logged. It stops as soon as proceed returns,
        // which is before any response body is read or peeked.
        val start = System.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            // The failure is logged and the same exception is rethrown, so callers see it
            // unchanged.
            log(StringBuilder("<-- HTTP FAILED: $e"))
            throw e
        }
        val took = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
        // response.request is the request that produced this response, so its URL can differ from
        // the first one, for example after a redirect.
        val back = StringBuilder("<-- ${response.code} ${response.message} ${response.request.url} (${took}ms)")
        if (level >= LogLevel.HEADERS) {
            back.appendHeaders(response.headers)
        }
        if (level == LogLevel.BODY && response.body != null) {
            // peekBody copies at most MAX_BODY bytes without consuming the body, so the caller can
            // still read all of it. Longer bodies appear cut in the log.
            back.append('\n').append(response.peekBody(MAX_BODY).string())
        }
        log(back)
        return response
    }

    @Throws(IOException::class)
    override fun readBody(request: Request): String {
        val buffer = Buffer()
        request.body?.writeTo(buffer)
        return buffer.readUtf8()
    }

    private fun StringBuilder.appendHeaders(headers: Headers) {
        headers.forEach { (name, value) -> append('\n').append(name).append(": ").append(value) }
    }

    private fun log(message: StringBuilder) {
        HttpLogger.logMessage(Log.INFO, tag, message.toString(), true)
    }

    private companion object {
        /**
         * This is 1024 × 1024 = 1,048,576 bytes.
         */
        const val MAX_BODY = 1024L * 1024L
    }
}
