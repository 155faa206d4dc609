/*
 * Builds the uniform {code, error, data} reply envelope and serializes it with fastjson under the
 * key names set by the JSONField annotations.
 */
package app.core

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.annotation.JSONField

data class Response(
    @JSONField(name = "code")
    val code: Int,
    @JSONField(name = "error")
    val error: Error? = null,
    @JSONField(name = "data")
    val data: Any? = JSONObject(),
) {

    companion object {
        const val CODE_SUCCESS = 0
        const val CODE_FAILURE = 1

        /**
         * A null payload becomes an empty JSON object, so data is never null on success. Failure
         * replies use code 1 and carry only the message, which may itself be null.
         */
        fun success(data: Any? = null): Response = Response(code = CODE_SUCCESS, data = data ?: JSONObject())
        fun failure(message: String?): Response = Response(code = CODE_FAILURE, error = Error(message))
        fun failure(e: Exception?): Response = Response(code = CODE_FAILURE, error = Error(e?.message))
    }

    fun toJSON(): Any? {
        return JSON.toJSON(this)
    }

    fun toJSONString(prettyFormat: Boolean = false): String {
        return JSON.toJSONString(this, prettyFormat)
    }

    data class Error(
        @JSONField(name = "message")
        val message: String? = null
    )
}
