package app.error

import i.e0
import k.t

/**
 * Http异常
 */
class HttpException private constructor(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause) {

    companion object {
        fun valueOf(response: t<*>): HttpException {
            // The message reads "code:<x>, <y>", and the second part may print as null.
            return HttpException("code:${response.b()}, ${response.d()?.i()}")
        }

        fun valueOf(response: e0): HttpException {
            return HttpException("code:${response.d()}, ${response.a()?.i()}")
        }
    }

}
