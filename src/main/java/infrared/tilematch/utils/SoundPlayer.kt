/*
 * Plays sound effects: tile taps pick a clip for level 1, 2 or 3 and play it only when sound is
 * enabled, while menu clicks go to SoundManager.
 */
package infrared.tilematch.utils

import android.content.Context
import android.media.MediaPlayer
import infrared.tilematch.R
import infrared.tilematch.managers.SettingsManager
import infrared.tilematch.managers.SoundManager

fun playTileSound(context: Context, level: Int) {
    if (SettingsManager.isSoundEnabled(context)) {
        val soundResId = when (level) {
            1 -> R.raw.click_tile1
            2 -> R.raw.click_tile2
            3 -> R.raw.click_tile3
            else -> return
        }
        // Each call creates its own player, which releases itself once playback completes; if
        // creation returns null, nothing plays.
        MediaPlayer.create(context, soundResId)?.apply {
            setOnCompletionListener { it.release() }
            start()
        }
    }
}

fun playMenuClickSound(context: Context) {
    SoundManager.playClickSound(context)
}
