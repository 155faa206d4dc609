package app.http.logging

import i.c0
import java.io.IOException

interface RequestStringifier {
    /**
     * Implementations may throw IOException while reading the body; callers must handle it.
     */
    @Throws(IOException::class)
    fun readBody(body: c0): String
}
