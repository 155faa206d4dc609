/*
 * Open unchecked exception whose constructors forward to RuntimeException; NullArgumentException
 * extends it.
 */
package sdk.exception

open class SdkRuntimeException : RuntimeException {
    constructor() : super()
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable?) : super(cause)
}
