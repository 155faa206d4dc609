/*
 * d drops null or empty messages without logging, while e falls back to the throwable's message
 * when msg is null.
 */
package app.support

import android.util.Log

private const val TAG = "applog"

fun d(tag: String = TAG, msg: String? = null, tr: Throwable? = null) {
    if (msg.isNullOrEmpty()) {
        return
    }
    Log.d(tag, msg, tr)
}

fun e(tag: String = TAG, msg: String? = null, tr: Throwable) {
    Log.e(tag, msg ?: tr.message, tr)
}
