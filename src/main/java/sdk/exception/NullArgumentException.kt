/*
 * Unchecked exception whose message reads "<argument> can not be null", with an optional cause.
 */
package sdk.exception

class NullArgumentException : SdkRuntimeException {
    constructor(argument: String) : super("$argument can not be null")
    constructor(argument: String, cause: Throwable) : super("$argument can not be null", cause)
}
