/*
 * Fetches URLs through one shared OkHttp client that follows redirects and retries failed
 * connections. downloadFromNetwork performs a blocking GET, turns a non-success or bodiless
 * response into HttpException, and copies the body into a file. downloadBitmap and downloadWgt
 * build on it: the first decodes the file and then deletes it, the second names the file after the
 * URL's last segment and wraps any failure. Every call blocks its caller until the transfer ends.
 */
package app.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.error.HttpException
import app.util.write
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.File

private val CLIENT: OkHttpClient by lazy {
    OkHttpClient.Builder().apply {
        followRedirects(true)
        followSslRedirects(true)
        retryOnConnectionFailure(true)
    }.build()
}

fun downloadBitmap(url: String): Bitmap {
    var file: File? = null
    return try {
        file = downloadFromNetwork(url)
        // The file is only an intermediate; the finally block deletes it whether decoding succeeds
        // or throws.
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
    var response: Response? = null
    try {
        val request: Request = Request.Builder().run {
            url(url)
            get()
            // FORCE_NETWORK skips any cached copy, so each call fetches the content again.
            cacheControl(CacheControl.FORCE_NETWORK)
            build()
        }
        val call = CLIENT.newCall(request)
        response = call.execute()
        val body: ResponseBody? = response.body
        if (!response.isSuccessful || body == null) {
            throw HttpException.valueOf(response)
        }
        // With neither argument, the file goes into the app's external "download" directory and is
        // named by the current time in milliseconds.
        val out: File =
                output ?: File(
                        APP.getExternalFilesDir("download"),
                        fileName ?: System.currentTimeMillis().toString()
                )
        if (!out.exists()) {
            if (!out.createNewFile()) {
                throw Exception("create new file(${out.absolutePath}) fail")
            }
        }
        val inputStream = body.byteStream()
        inputStream.write(out)
        return out
    } finally {
        try {
            // Closing in finally releases the connection even when the status check throws.
            response?.close()
        } catch (ignore: Exception) {
        }
    }
}

internal fun downloadWgt(url: String): File {
    return try {
        downloadFromNetwork(
                url, fileName = Uri.parse(url).lastPathSegment
        )
    } catch (e: Exception) {
        throw Exception("小程序下载失败（$url）", e)
    }
}
