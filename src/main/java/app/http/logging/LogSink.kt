package app.http.logging

/**
 * Receives log output.
 */
interface LogSink {
    /**
     * msg is non-null here, unlike HttpLogger.logMessage, which accepts null.
     */
    fun log(level: Int, tag: String, msg: String)
}
