/*
 * Contract for turning an OkHttp request body into text, which may throw IOException.
 */
package app.http.logging

import okhttp3.Request
import java.io.IOException

interface RequestStringifier {
    @Throws(IOException::class)
    fun readBody(request: Request): String
}
