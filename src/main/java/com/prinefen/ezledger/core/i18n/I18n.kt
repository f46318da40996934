package com.prinefen.ezledger.core.i18n

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Properties

/** The UI's texts, from the tables shipped in the app (i18n/<language>.properties). */
object I18n {
    /** Offered languages: code to the language's own name. */
    val languages = linkedMapOf("en" to "English", "zh" to "简体中文")

    private const val PREFS = "ezledger_i18n"
    private const val KEY_LANGUAGE = "language"
    private val tables = mutableMapOf<String, Properties>()

    /** Compose state, so every text on screen follows a change at once. */
    var language by mutableStateOf("en")
        private set

    fun init(context: Context) {
        language = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null)
            ?: if (java.util.Locale.getDefault().language == "zh") "zh" else "en"
    }

    /** Switches the language and keeps the choice. */
    fun setLanguage(context: Context, code: String) {
        require(code in languages) { "unsupported language $code" }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, code).apply()
        language = code
    }

    /** The text for [key], with each {name} filled from [params]; English, then the key, where a table lacks it. */
    fun t(key: String, vararg params: Pair<String, Any?>): String {
        val text = table(language).getProperty(key) ?: table("en").getProperty(key) ?: key
        return params.fold(text) { acc, (name, value) -> acc.replace("{$name}", value.toString()) }
    }

    private fun table(code: String): Properties = synchronized(tables) {
        tables.getOrPut(code) {
            Properties().apply {
                I18n::class.java.getResourceAsStream("/i18n/$code.properties")?.reader(Charsets.UTF_8)?.use { load(it) }
            }
        }
    }
}
