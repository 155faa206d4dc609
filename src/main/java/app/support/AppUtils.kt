package app.support

import android.os.Looper
import java.io.File

/**
 * Any exception, such as a SecurityException, yields false.
 */
fun checkFile(path: String): Boolean = try {
    File(path).run { exists() && canRead() && isFile }
} catch (e: Exception) {
    false
}

// Compares two "x.y.z" versions; returns 0 when equal, 1 when left is newer, else -1
fun compareVersion(
    left: String,
    right: String
): Int {
    // Each side needs at least three numeric parts. Fewer throws IndexOutOfBoundsException,
    // non-digits throw NumberFormatException, and extra parts are ignored. For example, "1.10.0"
    // against "1.9.5" gives 10 > 9, which returns 1.
    val (v11, v12, v13) = left.split(".").map { it.toLong() }
    val (v21, v22, v23) = right.split(".").map { it.toLong() }
    return when {
        v11 == v21 && v12 == v22 && v13 == v23 -> 0
        v11 > v21 || (v11 == v21 && v12 > v22) || (v11 == v21 && v12 == v22 && v13 > v23) -> 1
        else -> -1
    }
}

/**
 * True only when called on the main thread.
 */
fun inMain(): Boolean = Looper.myLooper() == Looper.getMainLooper()
