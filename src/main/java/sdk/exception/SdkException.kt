/*
 * Abstract base for the SDK's unchecked exceptions; each constructor passes its arguments straight
 * to the matching RuntimeException constructor.
 */
package sdk.exception

abstract class SdkException : RuntimeException {
    constructor() : super()
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable?) : super(cause)
    /**
     * Lets subclasses turn off suppression or stack trace capture.
     */
    constructor(message: String?, cause: Throwable?, enableSuppression: Boolean, writableStackTrace: Boolean) : super(
        message,
        cause,
        enableSuppression,
        writableStackTrace
    )
}
