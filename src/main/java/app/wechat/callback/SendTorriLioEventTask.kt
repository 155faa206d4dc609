/*
 * A Runnable that wraps a callback outcome in a Response and sends it to the current TorriLio page
 * under callbackId. A given exception makes a failure response; otherwise the data becomes a
 * success response. Any exception during building or sending is caught and logged.
 */
package app.wechat.callback

import android.util.Log
import app.core.Response
import app.core.TorriLioStack
import app.support.e

internal class SendTorriLioEventTask(private val callbackId: String, private val data: String? = null, private val exception: Exception? = null) :
    Runnable {
    override fun run() {
        try {
            val res: Response
            if (exception != null) {
                res = Response.failure(exception)
            } else {
                res = Response.success(data)
            }
            Log.d("WXEntryActivity", "sendTorriLioEvent(${callbackId})\n${res.toJSONString(true)}")
            // Nothing is sent when the stack has no current entry.
            TorriLioStack.instance.get()?.sendTorriLioEvent(callbackId, res.toJSON())
        } catch (e: Exception) {
            e(tr = e)
        }
    }
}
