package app.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.error.HttpException
import app.common.util.write
import i.a0
import i.c0
import i.e
import i.e0
import i.f0
import java.io.File

private val CLIENT: a0 by lazy {
    a0.a().apply {
        c(true)
        d(true)
        H(true)
    }.b()
}

/**
 * The downloaded file is removed whether decoding succeeds or fails.
 */
fun downloadBitmap(url: String): Bitmap {
    var file: File? = null
    return try {
        file = downloadFromNetwork(url)
        BitmapFactory.decodeFile(file.absolutePath)
    } finally {
        try {
            file?.delete()
        } catch (ignore: Exception) {
        }
    }
}

fun downloadFromNetwork(
        url: String, output: File? = null, fileName: String? = null
): File {
    var response: e0? = null
    try {
        val request: c0 = c0.a().run {
            j(url)
            d()
            c(e.n)
            b()
        }
        val call = CLIENT.newCall(request)
        response = call.execute()
        val body: f0? = response.a()
        // A null body always fails with HttpException.
        if (!response.j() || body == null) {
            throw HttpException.valueOf(response)
        }
        // Without an output file, the download is saved under the app's external download
        // directory, named by fileName or the current time in milliseconds.
        val out: File =
                output ?: File(
                        APP.getExternalFilesDir("download"),
                        fileName ?: System.currentTimeMillis().toString()
                )
        // An existing file is reused rather than recreated.
        if (!out.exists()) {
            if (!out.createNewFile()) {
                throw Exception("create new file(${out.absolutePath}) fail")
            }
        }
        val inputStream = body.a()
        inputStream.write(out)
        return out
    } finally {
        // The response is closed on every path, including failures.
        try {
            response?.close()
        } catch (ignore: Exception) {
        }
    }
}

internal fun downloadWgt(url: String): File {
    return try {
        // The file is named by the URL's last path segment; when that is null, the timestamp name
        // is used.
        downloadFromNetwork(
                url, fileName = Uri.parse(url).lastPathSegment
        )
    } catch (e: Exception) {
        // Any failure is rethrown with the URL in the message, keeping the original as its cause.
        throw Exception("小程序下载失败（$url）", e)
    }
}
