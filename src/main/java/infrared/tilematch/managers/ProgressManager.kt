/*
 * Stores a win count per difficulty in a private preferences file and derives unlocks from it:
 * each level from 2 to 4 opens once the level below has enough wins, and resetProgress wipes every
 * count back to zero.
 */
package infrared.tilematch.managers

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.core.content.edit
import infrared.tilematch.R
import infrared.tilematch.constants.GameConstants

object ProgressManager {
    fun getWins(context: Context, difficulty: Int): Int {
        val prefs = context.getSharedPreferences(GameConstants.PROGRESS_PREFS_NAME, Context.MODE_PRIVATE)
        // A difficulty never won has no key yet, so it reads as 0.
        return prefs.getInt(GameConstants.winsKey(difficulty), 0)
    }

    fun incrementWins(context: Context, difficulty: Int) {
        val prefs = context.getSharedPreferences(GameConstants.PROGRESS_PREFS_NAME, Context.MODE_PRIVATE)
        // Reads the stored count and writes it back one higher, so the first win on a level stores
        // 1.
        val currentWins = getWins(context, difficulty)
        val newWins = currentWins + 1
        prefs.edit {
            putInt(GameConstants.winsKey(difficulty), newWins)
        }

        Log.d("ProgressManager", "Difficulty $difficulty wins incremented to $newWins")
    }

    fun resetProgress(context: Context) {
        val prefs = context.getSharedPreferences(GameConstants.PROGRESS_PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit { clear() }
    }

    fun isDifficultyUnlocked(context: Context, difficulty: Int): Boolean {
        return when (difficulty) {
            0 -> true
            1 -> true
            // Each threshold counts wins on the level just below: 14 wins on level 1 keeps level 2
            // locked, and 15 opens it. Any level outside 2 to 4 is unlocked.
            2 -> getWins(context, 1) >= 15
            3 -> getWins(context, 2) >= 30
            4 -> getWins(context, 3) >= 50
            else -> true
        }
    }
    /**
     * Must be called inside composition because stringResource needs it; levels with no
     * requirement get an empty string.
     */
    @Composable
    fun getUnlockRequirementText(difficulty: Int): String {
        return when (difficulty) {
            2 -> stringResource(R.string.menu_buttonlevels_requirement_for_normal)
            3 -> stringResource(R.string.menu_buttonlevels_requirement_for_hard)
            4 -> stringResource(R.string.menu_buttonlevels_requirement_for_insane)
            else -> ""
        }
    }
}
