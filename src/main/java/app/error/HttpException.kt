/*
 * Wraps a failed Retrofit or OkHttp response in a RuntimeException that carries its status code
 * and body text.
 */
package app.error

import okhttp3.Response

/**
 * Http异常
 */
class HttpException private constructor(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause) {

    companion object {
        fun valueOf(response: retrofit2.Response<*>): HttpException {
            // A 404 without an error body yields the message "code:404, null".
            return HttpException("code:${response.code()}, ${response.errorBody()?.string()}")
        }

        fun valueOf(response: Response): HttpException {
            return HttpException("code:${response.code}, ${response.body?.string()}")
        }
    }

}
