/*
 * Robolectric Compose tests that start at MenuActivity and check the main buttons and click sound,
 * the difficulty chooser's locks and win texts, load-level checking, settings saving and reset,
 * and the about page. A game launch is only observed, by taking the next started intent from the
 * activity's shadow; the game itself never runs. soundPool reads SoundManager's private pool by
 * reflection, so tests here and in GameJobsTest can ask Robolectric's shadow which sound resources
 * were played.
 */
package infrared.tilematch

import android.content.Context
import android.content.Intent
import android.media.SoundPool
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import infrared.tilematch.constants.GameConstants
import infrared.tilematch.managers.ProgressManager
import infrared.tilematch.managers.SettingsManager
import infrared.tilematch.managers.SoundManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** SoundManager's pool, whose shadow records what was played. */
internal fun soundPool(): SoundPool =
    SoundManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(SoundManager) as SoundPool

/** Menu jobs 1, 2, 11, 13 and 14, each from the launcher activity. */
@RunWith(AndroidJUnit4::class)
class MenuJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MenuActivity>()

    /**
     * A getter, because the activity only exists once the rule has started it.
     */
    private val context: Context get() = compose.activity
    private val saves get() = context.getSharedPreferences(GameConstants.PREFS_NAME, Context.MODE_PRIVATE)

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    private fun setWins(difficulty: Int, wins: Int) = context.getSharedPreferences(GameConstants.PROGRESS_PREFS_NAME, Context.MODE_PRIVATE)
        .edit().putInt(GameConstants.winsKey(difficulty), wins).commit()

    /**
     * Takes the next recorded started intent, or null if none was started.
     */
    private fun startedGame(): Intent? = shadowOf(compose.activity).nextStartedActivity

    @Test
    fun mainMenuShowsTitleAndButtonsWithClickSoundAndTitleTapRereadsNightMode() {
        compose.onNodeWithText("TileMatch").assertExists()
        listOf("Play", "Load level", "Settings", "About").forEach { compose.onNode(hasText(it) and hasClickAction()).assertIsEnabled() }
        // The setting is changed behind the menu's back. The title tap makes MenuActivity read it
        // again, so the Settings switch shows it as on.
        SettingsManager.setNightModeEnabled(context, true)
        click("TileMatch")
        click("Settings")
        // Menu buttons play the click sound.
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.click))
        compose.onNode(hasText("Night mode") and hasClickAction()).assertIsOn()
    }

    @Test
    fun difficultyChooserShowsWinsLocksAndStartsTheChosenGame() {
        // 15 Easy wins unlock Normal, and 29 Normal wins leave Hard one short.
        setWins(1, 15)
        setWins(2, 29)
        click("Play")
        compose.onNodeWithText("Small boards, no help menu, and the next game starts by itself").assertExists()
        compose.onNodeWithText("Wins: 15").assertExists()
        compose.onNode(hasText("Normal") and hasClickAction()).assertIsEnabled()
        compose.onNode(hasText("Hard") and hasClickAction()).assertIsNotEnabled()
        compose.onNodeWithText("Win 30 Normal games to unlock").assertExists()
        compose.onNode(hasText("Insane") and hasClickAction()).assertIsNotEnabled()
        compose.onNodeWithText("Win 50 Hard games to unlock").assertExists()
        click("Normal")
        val game = startedGame()!!
        assertEquals(GameActivity::class.java.name, game.component!!.className)
        // The default of -9 makes a missing extra fail the check.
        assertEquals(2, game.getIntExtra("difficulty", -9))
    }

    @Test
    fun loadLevelStartsAValidCodeAsACustomLevelAndRefusesOthers() {
        click("Load level")
        // An empty field is refused too.
        click("Load")
        compose.onNodeWithText("Invalid map code").assertExists()
        // Each is refused: one cannot be decoded, one has rows of unequal width, and one is only 3
        // wide.
        listOf("not a map", "7|abcdefghij||7", "3|abcabc||7").forEach { code ->
            compose.onNode(hasSetTextAction()).performTextReplacement(code)
            click("Load")
            compose.onNodeWithText("Invalid map code").assertExists()
        }
        // No refused code started a game.
        assertNull(startedGame())
        compose.onNode(hasSetTextAction()).performTextReplacement("7|abcdefg||7")
        click("Load")
        val game = startedGame()!!
        assertEquals(-1, game.getIntExtra("difficulty", -9))
        assertEquals("7|abcdefg||7", game.getStringExtra("mapString"))
    }

    @Test
    fun settingsSwitchesPersistAndResetAsksThenKeepsOnlySettings() {
        setWins(1, 3)
        saves.edit().putString(GameConstants.mapKey(1), "7|abcdefg||7").commit()
        click("Settings")
        compose.onNode(hasText("Sound") and hasClickAction()).assertIsOn().performClick().assertIsOff()
        compose.onNode(hasText("Night mode") and hasClickAction()).performClick().assertIsOn()
        compose.onNode(hasText("Symbols instead of letters") and hasClickAction()).performClick().assertIsOn()
        assertFalse(SettingsManager.isSoundEnabled(context))
        assertTrue(SettingsManager.isNightModeEnabled(context))
        assertTrue(SettingsManager.isSymbolsModeEnabled(context))
        // Clears the recorded sounds, so only what plays from here on is checked.
        shadowOf(soundPool()).clearPlayed()
        click("Reset progress")
        assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.click))
        click("Cancel")
        // Cancel leaves the wins untouched.
        assertEquals(3, ProgressManager.getWins(context, 1))
        click("Reset progress")
        compose.onNodeWithText("All wins and saved games will be deleted. Settings are kept.").assertExists()
        click("Reset")
        // Reset clears wins and saved maps, while the three settings keep their new values.
        assertEquals(0, ProgressManager.getWins(context, 1))
        assertNull(saves.getString(GameConstants.mapKey(1), null))
        assertFalse(SettingsManager.isSoundEnabled(context))
        assertTrue(SettingsManager.isNightModeEnabled(context))
        assertTrue(SettingsManager.isSymbolsModeEnabled(context))
    }

    @Test
    fun aboutShowsEveryTextAndClosesByButtonOrBack() {
        click("About")
        listOf(
            R.string.about_descrition, R.string.about_tutorial_title, R.string.about_tutorial_descrition,
            R.string.about_tutorial_point1, R.string.about_tutorial_point2, R.string.about_tutorial_point3,
            R.string.about_tutorial_point4, R.string.about_tutorial_help_title, R.string.about_tutorial_help_descrition,
            R.string.about_tutorial_help_point1, R.string.about_tutorial_help_point2, R.string.about_tutorial_help_point3,
            R.string.about_credits, R.string.about_author, R.string.about_dedicatory, R.string.app_version
        ).forEach { compose.onNodeWithText(context.getString(it)).assertExists() }
        click("Close")
        compose.onNode(hasText("About") and hasClickAction()).assertExists()
        click("About")
        compose.waitForIdle()
        // Back is sent through the dispatcher on the UI thread, so MenuScreen's BackHandler closes
        // About.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText(context.getString(R.string.about_credits)).assertDoesNotExist()
        compose.onNode(hasText("Play") and hasClickAction()).assertExists()
    }
}
