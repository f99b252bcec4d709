package ar.velvolio.relojcompanion.core

import android.content.Context

/**
 * The app's own settings, kept in the SharedPreferences file PREFS_NAME. An unset voice bridge URL
 * reads as blank, and MiiaBrainClient then skips the bridge.
 */
class AppSettings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): Values = Values(
        voiceBridgeBaseUrl = prefs.getString(KEY_VOICE_BRIDGE_BASE_URL, "").orEmpty().trim()
    )

    data class Values(val voiceBridgeBaseUrl: String)

    companion object {
        const val PREFS_NAME = "miia_settings"
        const val KEY_VOICE_BRIDGE_BASE_URL = "voice_bridge_base_url"
    }
}
