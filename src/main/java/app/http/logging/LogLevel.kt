package app.http.logging

/**
 * Detail levels for HTTP logging.
 */
enum class LogLevel {
    /**
     * Constants are listed from least to most detail.
     */
    NONE,

    BASIC,

    HEADERS,

    BODY
}
