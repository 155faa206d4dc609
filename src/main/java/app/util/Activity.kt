package app.util

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * A transparent status bar with dark icons.
 */
fun Activity.setStatusBarStyle() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}

/**
 * Asks only for the permissions not granted yet; asks nothing when all are.
 */
fun Activity.requestPermissionsCompat(permissions: Array<String>, requestCode: Int) {
    val missing = permissions.filter {
        ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isNotEmpty()) {
        ActivityCompat.requestPermissions(this, missing.toTypedArray(), requestCode)
    }
}

/**
 * Opens the QR scanner; the scanned text (null when cancelled) reaches the callback.
 */
fun ComponentActivity.scanQrCode(callback: (String?) -> Unit) {
    var launcher: ActivityResultLauncher<ScanOptions>? = null
    launcher = activityResultRegistry.register("scanQrCode", ScanContract()) { result ->
        launcher?.unregister()
        callback(result.contents)
    }
    launcher.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE))
}
