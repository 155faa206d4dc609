/*
 * Extension helpers bridging Gson and fastjson: each conversion serializes the object to a JSON
 * string with one library and parses that string with the other, using the shared GSON instance.
 */
package sdk.helper

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.google.gson.JsonObject
import app.core.GSON

fun JsonObject.getString(key: String?): String? {
    return get(key)?.asString
}

fun JsonObject.toFastJsonObject(): JSONObject {
    return JSON.parseObject(GSON.toJson(this))
}

fun JSONObject.toGsonObject(): JsonObject {
    return GSON.fromJson(JSON.toJSONString(this), JsonObject::class.java)
}

/**
 * A null input gives null instead of a serialized value.
 */
fun toJSONString(any: Any?): String? {
    if (any == null) {
        return null
    }
    return JSON.toJSONString(any)
}

fun <T> JSONObject.toObject(clz: Class<T>): T {
    return GSON.fromJson(JSON.toJSONString(this), clz)
}
