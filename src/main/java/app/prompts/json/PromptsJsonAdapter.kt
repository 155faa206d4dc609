/*
 * Gson adapter for Prompts as a flat JSON object. The key "fallback_language" holds the fallback
 * language, and every other key names a language mapped to a Prompt object. Nested Prompt values
 * go through the shared GSON instance, not the supplied context. For example,
 * {"fallback_language":"en","zh":{...}} becomes fallbackLanguage "en" and languages holding one
 * "zh" entry.
 */
package app.prompts.json

import com.dralavel.uniapp.http.Prompt
import com.dralavel.uniapp.http.Prompts
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import app.core.GSON
import sdk.helper.getString
import java.lang.reflect.Type

internal class PromptsJsonAdapter : JsonDeserializer<Prompts?>, JsonSerializer<Prompts?> {
    override fun deserialize(
        json: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?
    ): Prompts? {
        // Null, arrays and primitives all give null.
        if (json is JsonObject) {
            val languages = mutableMapOf<String, Prompt>()
            // Data class copy is shallow, so the same languages map stays in the result and keeps
            // receiving entries after fallbackLanguage is set.
            var prompts = Prompts(languages = languages)
            for (key in json.keySet()) {
                when (key) {
                    "fallback_language" -> prompts = prompts.copy(fallbackLanguage = json.getString(key))
                    else -> languages[key] = GSON.fromJson(
                        json.get(key),
                        Prompt::class.java
                    )
                }
            }
            return prompts
        }
        return null
    }

    override fun serialize(
        prompts: Prompts?,
        type: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        if (prompts == null) {
            return JsonNull.INSTANCE
        }
        return JsonObject().apply {
            addProperty("fallback_language", prompts.fallbackLanguage)
            // With null languages, only fallback_language is written. A null fallback is written
            // as JSON null.
            prompts.languages?.forEach {
                add(it.key, GSON.toJsonTree(it.value))
            }
        }
    }
}
