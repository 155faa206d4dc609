/*
 * Wraps each OkHttp call so that a synchronous execute throws HttpException for a non-2xx status.
 * Every other operation delegates to the wrapped call.
 */
package app.support

import app.error.HttpException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.Timeout

class OkHttpCallFactory(private val client: OkHttpClient) : Call.Factory {

    override fun newCall(request: Request): Call {
        return ExceptionMappingCall(client.newCall(request))
    }

    class ExceptionMappingCall(private val impl: Call) : Call {

        /**
         * Only this path maps status codes. enqueue passes callbacks through unchanged, so
         * asynchronous callers still receive error responses as ordinary responses.
         */
        override fun execute(): Response {
            val response = impl.execute()
            if (!response.isSuccessful) {
                throw HttpException.valueOf(response)
            }
            return response
        }

        override fun cancel() {
            impl.cancel()
        }

        /**
         * Returns the unwrapped clone, so executing the clone does not throw on an error status.
         */
        override fun clone(): Call {
            return impl.clone()
        }

        override fun enqueue(responseCallback: Callback) {
            impl.enqueue(responseCallback)
        }

        override fun isCanceled(): Boolean {
            return impl.isCanceled()
        }

        override fun isExecuted(): Boolean {
            return impl.isExecuted()
        }

        override fun request(): Request {
            return impl.request()
        }

        override fun timeout(): Timeout {
            return impl.timeout()
        }
    }
}
