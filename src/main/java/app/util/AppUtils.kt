/*
 * Provides a main-thread check, org.json to fastjson conversion through reparsed text, and a toast
 * posted to WORKER using APP.
 */
package app.util

import android.os.Looper
import android.widget.Toast
import app.common.APP
import app.common.WORKER
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()

fun org.json.JSONObject.toJSON(): JSONObject {

    return JSON.parseObject(toString())
}

fun toast(message: String?) {

    // Only null or empty input returns early, so a blank " " message is still posted.
    if (message == null || message.isEmpty()) {
        return
    }
    WORKER.post {
        Toast.makeText(APP, message, Toast.LENGTH_SHORT).show()
    }
}
