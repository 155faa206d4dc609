/*
 * Logs messages through java.util.logging and can prefix the tag with one of two markers that
 * alternate, so consecutive entries use different logger names.
 */
package app.http.logging

import java.util.logging.Level
import java.util.logging.Logger

open class HttpLogger {
    companion object {
        private var tagIndex = 0
        private val tags = arrayOf(
            ". ", " ."
        )

        fun prefixTag(tag: String?, rotateTag: Boolean): String? {
            var t = tag
            if (rotateTag) {
                // The shared index goes 1, 0, 1, … across calls.
                tagIndex = tagIndex xor 1 // toggle last bit
                t = tags[tagIndex] + t
            }
            return t
        }

        fun logMessage(logLevel: Int, tag: String, msg: String?, rotateTag: Boolean) {
            val t = prefixTag(tag, rotateTag)
            // Without rotation, the plain tag names the logger.
            val logger = Logger.getLogger(if (rotateTag) t else tag)
            // Only android INFO maps to Level.INFO; every other level becomes WARNING.
            if (logLevel != android.util.Log.INFO) logger.log(Level.WARNING, msg) else logger.log(Level.INFO, msg)
        }
    }
}
