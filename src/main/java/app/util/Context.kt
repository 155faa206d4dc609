/*
 * Context extensions that read the version name, launch the installer or other activities, show
 * toasts and open the "app" preferences. Launch failures are caught rather than thrown.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

private const val TAG = "ContextKt"

val Context.versionName: String?
    get() {

        // Any lookup failure, such as an unknown package, yields null instead of throwing.
        return try {
            val info = packageManager.getPackageInfo(packageName, 0)
            info?.versionName

        } catch (e: Throwable) {

            null
        }
    }

/**
 * 安装apk
 */
fun Context.installAPK(apk: File) {
    val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // The installer reads the file through a content URI, so it needs read permission. The
    // authority must match the manifest's FileProvider.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.data = FileProvider.getUriForFile(this, "$packageName.fileprovider", apk)
    Log.d("installAPK", intent.data.toString())
    startActivity(intent)
}

/**
 * 安全的打开Activity
 */
fun Context.startActivitySafely(intent: Intent) {

    // Non-Activity contexts have no task to join, so NEW_TASK is required there.
    if (this !is Activity) {

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    try {

        startActivity(intent)
    } catch (e: Exception) {

        Log.e(TAG, e.message, e)
    }
}

fun Context.wxScan() {

    try {

        val intent = packageManager.getLaunchIntentForPackage("com.tencent.mm")?.apply {
            putExtra("LauncherUI.From.Scaner.Shortcut", true)
            action = Intent.ACTION_VIEW
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Any exception from this launch is shown as a toast instead of propagating.
        startActivity(intent)

    } catch (e: Exception) {

        toast(e.message)
    }
}

/**
 * 吐丝
 */
fun Context.toast(msg: String?, duration: Int = Toast.LENGTH_SHORT) {

    // Null, empty or whitespace-only messages are dropped, and the resource overload inherits this
    // check.
    if (msg.isNullOrBlank()) return

    Toast.makeText(this, msg, duration).show()
}

fun Context.toast(res: Int, duration: Int = Toast.LENGTH_SHORT) {

    toast(getString(res), duration)
}

fun Context.appKv(): SharedPreferences {

    return getSharedPreferences("app", Context.MODE_PRIVATE)
}
