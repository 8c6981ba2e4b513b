/*
 * Holds one shared SoundPool for the game's short effects. initialize must run before any play
 * call, because it builds the pool and loads each clip once, keeping the returned IDs. Until then,
 * and again after release, every play method returns without sound. Each play call also checks the
 * sound setting at that moment, so turning sound off silences the very next effect.
 */
package infrared.tilematch.managers

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import infrared.tilematch.R

object SoundManager {
    private var soundPool: SoundPool? = null
    private var clickSoundId: Int = 0
    private var winSoundId: Int = 0
    private var loseSoundId: Int = 0
    private var tickSoundId: Int = 0
    private var shuffleSoundId: Int = 0
    private var extraSlotSoundId: Int = 0
    private var revealSoundId: Int = 0
    private var popupSoundId: Int = 0
    /**
     * Set only at the end of initialize, so calling it again does not build a second pool or load
     * the clips twice.
     */
    private var isInitialized = false

    fun initialize(context: Context) {
        if (isInitialized) return

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // At most three effects sound at once; starting a fourth makes SoundPool stop a running
        // stream to make room.
        soundPool = SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(audioAttributes)
            .build()

        // load returns an ID at once but decodes the clip in the background, so a play right after
        // initialize may be silent.
        clickSoundId = soundPool?.load(context, R.raw.click, 1) ?: 0
        winSoundId = soundPool?.load(context, R.raw.won, 1) ?: 0
        loseSoundId = soundPool?.load(context, R.raw.lose, 1) ?: 0
        tickSoundId = soundPool?.load(context, R.raw.tick, 1) ?: 0
        shuffleSoundId = soundPool?.load(context, R.raw.shuffle, 1) ?: 0
        extraSlotSoundId = soundPool?.load(context, R.raw.extra_slot, 1) ?: 0
        revealSoundId = soundPool?.load(context, R.raw.reveal, 1) ?: 0
        popupSoundId = soundPool?.load(context, R.raw.click_tile1, 1) ?: 0
        isInitialized = true
    }

    fun playClickSound(context: Context) {
        if (!isInitialized || !SettingsManager.isSoundEnabled(context)) return
        // Both volumes are 1, the priority is 1, the loop count is 0 and the rate is 1, so the
        // clip plays once at full level and normal speed.
        soundPool?.play(clickSoundId, 1f, 1f, 1, 0, 1f)
    }

    fun playWinSound(context: Context) {
        if (!isInitialized || !SettingsManager.isSoundEnabled(context)) return
        soundPool?.play(winSoundId, 1f, 1f, 1, 0, 1f)
    }

    fun playLoseSound(context: Context) {
        if (!isInitialized || !SettingsManager.isSoundEnabled(context)) return
        soundPool?.play(loseSoundId, 1f, 1f, 1, 0, 1f)
    }

    fun playTickSound(context: Context) {
        if (!isInitialized || !SettingsManager.isSoundEnabled(context)) return
        soundPool?.play(tickSoundId, 1f, 1f, 1, 0, 1f)
    }

    // Play the shuffle sound
    fun playShuffleSound(context: Context) {
        if (!isInitialized || !SettingsManager.isSoundEnabled(context)) return
        soundPool?.play(shuffleSoundId, 1f, 1f, 1, 0, 1f)
    }

    fun playExtraSlotSound(context: Context) {
        if (!isInitialized || !SettingsManager.isSoundEnabled(context)) return
        soundPool?.play(extraSlotSoundId, 1f, 1f, 1, 0, 1f)
    }

    fun playRevealSound(context: Context) {
        if (!isInitialized || !SettingsManager.isSoundEnabled(context)) return
        soundPool?.play(revealSoundId, 1f, 1f, 1, 0, 1f)
    }

    fun playTilePopup(context: Context) {
        if (!isInitialized || !SettingsManager.isSoundEnabled(context)) return
        soundPool?.play(popupSoundId, 1f, 1f, 1, 0, 1f)
    }

    fun release() {
        soundPool?.release()
        soundPool = null
        // Clearing the flag lets a later initialize build a fresh pool and load every clip ID
        // again.
        isInitialized = false
    }
}
