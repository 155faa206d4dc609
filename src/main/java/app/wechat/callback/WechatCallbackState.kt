/*
 * Holds shared WeChat callback state: a volatile pending callback id and flags.
 */
package app.wechat.callback

private const val TAG = "WXEntryActivity"

@Volatile
var WX_CALLBACK_ID: String? = null

@JvmField
val PULL_UP_APP_FLAGS = arrayOf("wechat")
