/*
 * Reads and writes three on/off player settings in their own private preferences file, and offers
 * a full reset that also wipes saved progress.
 */
package infrared.tilematch.managers

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import infrared.tilematch.constants.GameConstants

object SettingsManager {
    private const val PREFS_NAME = "TileMatchSettings"
    private const val KEY_SOUND_ENABLED = "sound_enabled"
    private const val KEY_NIGHT_MODE_ENABLED = "night_mode_enabled"
    private const val KEY_SYMBOLS_MODE_ENABLED = "symbols_mode_enabled"

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // Sound settings
    fun isSoundEnabled(context: Context): Boolean {
        // Sound is on by default, while night mode and symbols mode stay off until the player
        // turns them on.
        return getPreferences(context).getBoolean(KEY_SOUND_ENABLED, true)
    }

    fun setSoundEnabled(context: Context, enabled: Boolean) {
        // Each setter writes only its own key through edit, so the other settings keep their
        // values.
        getPreferences(context).edit { putBoolean(KEY_SOUND_ENABLED, enabled) }
    }

    // Night mode settings
    fun isNightModeEnabled(context: Context): Boolean {
        return getPreferences(context).getBoolean(KEY_NIGHT_MODE_ENABLED, false)
    }

    fun setNightModeEnabled(context: Context, enabled: Boolean) {
        getPreferences(context).edit { putBoolean(KEY_NIGHT_MODE_ENABLED, enabled) }
    }

    fun isSymbolsModeEnabled(context: Context): Boolean {
        return getPreferences(context).getBoolean(KEY_SYMBOLS_MODE_ENABLED, false)
    }

    fun setSymbolsModeEnabled(context: Context, enabled: Boolean) {
        getPreferences(context).edit { putBoolean(KEY_SYMBOLS_MODE_ENABLED, enabled) }
    }

    /**
     * Clears ProgressManager's file first, which relocks difficulties 2 to 4, then clears every
     * key in the file named by GameConstants.PREFS_NAME.
     */
    fun resetGame(context: Context) {
        ProgressManager.resetProgress(context)
        val prefs = context.getSharedPreferences(
            GameConstants.PREFS_NAME,
            Context.MODE_PRIVATE
        )
        prefs.edit { clear() }
    }

}
