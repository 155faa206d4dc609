/*
 * Thrown with a fixed message and an optional wrapped cause.
 */
package sdk.exception

class NotLoginException(
    e: Exception? = null,
) : SdkException(
    "Not Login In Exception", e
)
