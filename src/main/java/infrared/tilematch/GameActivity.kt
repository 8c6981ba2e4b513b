/*
 * Sets up the game screen and saves or clears progress per difficulty. onCreate reads the
 * difficulty and an optional map string from the launching intent, and loads that difficulty's
 * stored map, shuffle count and reveal flag from shared preferences. It passes these to
 * GameScreen, which hands its GameState back through onGameStateCreated. onStop then either
 * encodes and stores the unfinished game under keys built from the difficulty, or removes those
 * keys once the game is won or lost. A difficulty of -1 means no preferences are read or written.
 */
package infrared.tilematch

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import infrared.tilematch.constants.GameConstants
import infrared.tilematch.data.GameState
import infrared.tilematch.gamelogic.encodeGameStateToString
import infrared.tilematch.managers.SettingsManager
import infrared.tilematch.ui.GameScreen
import infrared.tilematch.ui.theme.TileMatchTheme

class GameActivity : ComponentActivity() {

    /**
     * Set through onGameStateCreated once GameScreen has a state. While it is null, onStop saves
     * nothing.
     */
    private var gameState: GameState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        // -1 is the fallback when the intent carries no difficulty, and it disables every
        // preference lookup below.
        val difficulty = intent.getIntExtra("difficulty", -1)
        val mapString = intent.getStringExtra("mapString")

        // Load the saved map for this difficulty
        val sharedPrefs = getSharedPreferences(GameConstants.PREFS_NAME, MODE_PRIVATE)
        val savedMapString = if (difficulty != -1) {
            sharedPrefs.getString(GameConstants.mapKey(difficulty), null)
        } else {
            null
        }

        // Load progressive items for this specific difficulty, with safe defaults
        val initialShuffleUses = if (difficulty != -1) {
            // With no stored count, a game starts with 1 shuffle, and so does a game whose keys
            // were removed in onStop.
            sharedPrefs.getInt(GameConstants.shuffleUsesKey(difficulty), 1)
        } else {
            1
        }
        val initialRevealUsed = if (difficulty != -1) {
            sharedPrefs.getBoolean(GameConstants.revealMapUsedKey(difficulty), false)
        } else {
            false
        }

        val nightModeEnabled = SettingsManager.isNightModeEnabled(this)
        val symbolsModeEnabled = SettingsManager.isSymbolsModeEnabled(this)

        // A map string from the intent wins over the stored one: if both exist, savedMapString is
        // ignored; if neither exists, GameScreen gets null.
        setContent {
            TileMatchTheme {
                Scaffold(
                    modifier = Modifier.fillMaxSize()
                ) { innerPadding ->
                    GameScreen(
                        difficulty = difficulty,
                        savedMap = mapString ?: savedMapString,
                        isNight = nightModeEnabled,
                        useAltTiles = symbolsModeEnabled,
                        onGameStateCreated = { g -> gameState = g },
                        onGoToMenu = {
                            finish()
                        },
                        initialShuffleUses = initialShuffleUses,
                        initialRevealUsed = initialRevealUsed,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(innerPadding)
                    )
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Copied into a local so the null and difficulty checks hold for the whole block, since
        // gameState is a mutable property.
        val state = gameState

        if (state != null && state.difficulty != -1) {
            val sharedPrefs = getSharedPreferences(GameConstants.PREFS_NAME, MODE_PRIVATE)
            val editor = sharedPrefs.edit()

            // Either flag counts as finished, so a lost game also clears its saved data instead of
            // being resumed.
            val gameIsOver = state.isGameWon || state.isGameOver

            if (!gameIsOver) {
                // --- Save progress for this difficulty ---
                Log.d("GameSave", "Game paused. Saving state for difficulty ${state.difficulty}.")
                // Produces the single string that a later onCreate reads back and hands to
                // GameScreen as savedMap.
                val mapToSave = encodeGameStateToString(state.tiles, state.matchArea, state.maxMatchAreaSize)
                editor.putString(GameConstants.mapKey(state.difficulty), mapToSave)

                editor.putInt(GameConstants.shuffleUsesKey(state.difficulty), state.shuffleUsesRemaining)
                // The reveal is stored as used only while the map is hidden. For example,
                // hasUsedRevealMap true and isMapRevealed true stores false.
                editor.putBoolean(GameConstants.revealMapUsedKey(state.difficulty), state.hasUsedRevealMap && !state.isMapRevealed)

            } else {
                // --- Game is over, clear progress for this difficulty ---
                Log.d("GameSave", "Game finished. Clearing data for difficulty ${state.difficulty}.")
                // After these removals, the next onCreate for this difficulty falls back to no
                // map, 1 shuffle and reveal unused.
                editor.remove(GameConstants.mapKey(state.difficulty))

                editor.remove(GameConstants.shuffleUsesKey(state.difficulty))
                editor.remove(GameConstants.revealMapUsedKey(state.difficulty))
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply()
        }
    }
}
