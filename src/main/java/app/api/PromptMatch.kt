package app.api

import android.util.Log
import app.core.LanguageStore
import com.dralavel.uniapp.http.Prompt
import com.dralavel.uniapp.http.Prompts

private const val TAG = "Prompts"

// Prompt for the current language, else the fallback language, else any available one
val Prompts.matchPrompt: Prompt?
    get() {
        // Read on every access, so a language switch applies immediately.
        val locale = LanguageStore.instance.language
        Log.d(TAG, "current language: $locale")
        val languages = this.languages
        // A null languages map makes the whole result null.
        return languages?.get(locale) ?: languages?.get(fallbackLanguage)
            ?: languages?.values?.firstOrNull()
    }
