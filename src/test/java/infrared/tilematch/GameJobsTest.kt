/*
 * Robolectric Compose tests that launch GameActivity straight from an intent built like the
 * menu's, tap tiles and buttons, and check results mostly through the map code the game saves. The
 * empty compose rule attaches to whatever activity ActivityScenario starts, and the tests move the
 * main clock by hand, so loading, endings, countdowns and aids finish in a fixed order. Tiles are
 * told apart from buttons by their semantics and sorted by position, so an index always picks the
 * same tile. savedOnStop reads the save by stopping the activity and then resuming it, so a test
 * can go on playing the same game afterwards.
 */
package infrared.tilematch

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import infrared.tilematch.constants.GameConstants
import infrared.tilematch.gamelogic.decodeStringToGameState
import infrared.tilematch.managers.ProgressManager
import infrared.tilematch.managers.SoundManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Game jobs 3 to 10 and 12, each from GameActivity's own intent, as the menu starts it. */
@RunWith(AndroidJUnit4::class)
class GameJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The game's save store, where each difficulty's board is kept under GameConstants.mapKey.
     */
    private val saves get() = context.getSharedPreferences(GameConstants.PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * A tile is clickable and enabled but has no semantics Role, unlike buttons and switches.
     */
    private val tileMatcher = hasClickAction() and isEnabled() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role)

    /**
     * SoundManager is a shared object, so releasing it after each test stops a pool set up by one
     * test from carrying into the next.
     */
    @After
    fun releaseSounds() = SoundManager.release()

    /**
     * Starts a game as the menu does; a saved map is put under the difficulty's key first, as the game saves it,
     * and a custom level's (-1) is its "mapString", as the load dialog hands it on.
     */
    private fun play(difficulty: Int, savedMap: String? = null, waitForBoard: Boolean = true): ActivityScenario<GameActivity> {
        // Only a custom level takes its map from the intent. Other difficulties get theirs from
        // the save, written with commit() so it is on disk before the activity reads it.
        val intent = Intent(context, GameActivity::class.java).putExtra("difficulty", difficulty)
        if (difficulty == -1) intent.putExtra("mapString", savedMap)
        else savedMap?.let { saves.edit().putString(GameConstants.mapKey(difficulty), it).commit() }
        return ActivityScenario.launch<GameActivity>(intent).also {
            compose.waitForIdle()
            // Half a second of virtual time is what these tests give the board to replace the
            // loading text.
            if (waitForBoard) advance(500)
        }
    }

    /**
     * Moves the virtual clock, then waits for the recompositions that the elapsed time triggers.
     */
    private fun advance(millis: Long) {
        compose.mainClock.advanceTimeBy(millis)
        compose.waitForIdle()
    }

    /** The tappable tiles, top row first, each row from the left. */
    private fun tiles() = compose.onAllNodes(tileMatcher).fetchSemanticsNodes()
        .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))

    private fun tapTile(index: Int) {
        // The click matches the node id rather than its text, because several tiles can share a
        // symbol.
        val id = tiles()[index].id
        compose.onNode(SemanticsMatcher("tile $id") { it.id == id }).performClick()
        compose.waitForIdle()
    }

    private fun click(text: String) {
        // Requiring a click action skips plain texts that use the same words as a button.
        compose.onNode(hasText(text) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    private fun back(game: ActivityScenario<GameActivity>) {
        // Going through the dispatcher runs the activity's registered back callbacks, which is
        // where the pause menu opens.
        game.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** What the game saves for [difficulty] when it leaves the screen; then it comes back. */
    private fun savedOnStop(game: ActivityScenario<GameActivity>, difficulty: Int): String? {
        // Dropping to CREATED stops the activity, which is when the game writes its save. The save
        // is read before resuming, and resuming lets the test go on with the same game.
        game.moveToState(Lifecycle.State.CREATED)
        val saved = saves.getString(GameConstants.mapKey(difficulty), null)
        game.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        return saved
    }

    /**
     * Returns (rows, columns). It assumes a save exists and decodes to at least one row.
     */
    private fun boardSize(mapCode: String?) = decodeStringToGameState(mapCode!!).tiles.let { it.size to it.first().size }

    @Test
    fun newGameShowsLoadingTextThenABoardSizedByDifficulty() {
        // The list index is the difficulty, and it pairs the name in the loading text with the
        // expected square size. For example, difficulty 2 shows "Generating a Normal map…" and
        // gives an 11 by 11 board.
        listOf("Kids" to 7, "Easy" to 9, "Normal" to 11, "Hard" to 13, "Insane" to 15).forEachIndexed { difficulty, (name, size) ->
            saves.edit().putBoolean(GameConstants.PREFS_FIRST_TIME_LAUNCH, false).commit()
            // Not waiting for the board keeps the loading text on screen so it can be checked.
            val game = play(difficulty, waitForBoard = false)
            compose.onNodeWithText("Generating a $name map…").assertExists()
            advance(500)
            assertTrue(tiles().isNotEmpty())
            // The size is read from the code saved on stop, not from the on-screen tiles.
            assertEquals(size to size, boardSize(savedOnStop(game, difficulty)))
            game.close()
        }
    }

    @Test
    fun tappedTileGoesNextToItsKindAndAThirdClearsTheGroup() {
        // Top row: a c and walls; bottom row: a b a and walls. Only the bottom row is open at first.
        val game = play(2, "7|ac5Waba4W||7")
        // Only the three bottom-row tiles can be tapped at first.
        assertEquals(3, tiles().size)
        tapTile(0) // the bottom a: the a above it opens
        tapTile(1) // b: the c above it opens
        tapTile(0) // the top a goes next to the other a, before b
        // In the save, capitals mark tiles gone from the board, and the third field is the bar.
        // The two a's sit side by side ahead of b.
        assertEquals("7|Ac5WABa4W|aab|7", savedOnStop(game, 2))
        tapTile(1) // the third a clears its group
        // The third a clears all three from the bar, leaving only b.
        assertEquals("7|Ac5WABA4W|b|7", savedOnStop(game, 2))
    }

    @Test
    fun clearedBoardWinsCountsAWinAndClearsTheSave() {
        // The pool has to exist for its shadow to record the win sound.
        SoundManager.initialize(context)
        play(2, "7|3a4W||7")
        // Each tap takes index 0, because a tapped tile leaves the set of tappable tiles.
        repeat(3) { tapTile(0) }
        advance(500) // the end menu takes taps after half a second
        compose.onNodeWithText("You won!").assertExists()
        compose.onNodeWithText("Share").assertExists()
        compose.onNodeWithText("Menu").assertExists()
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.won))
        // The win counts for Normal, and the save is removed so the next Normal game does not
        // resume a finished board.
        assertEquals(1, ProgressManager.getWins(context, 2))
        assertNull(saves.getString(GameConstants.mapKey(2), null))
        // New map starts a fresh board in the same activity.
        click("New map")
        advance(500)
        compose.onNodeWithText("You won!").assertDoesNotExist()
        assertTrue(tiles().isNotEmpty())
    }

    @Test
    fun fullBarLosesRestartGivesTheSameLayoutAndMenuLeaves() {
        // Seven different symbols fill the seven-slot bar with no triple, so the game is lost.
        val game = play(2, "7|abcdefg||7")
        repeat(7) { tapTile(0) }
        advance(500)
        compose.onNodeWithText("Game over").assertExists()
        compose.onNodeWithText("New map").assertExists()
        // Restart rebuilds the starting layout, so the save matches the code the game began with.
        click("Restart")
        advance(500)
        assertEquals(7, tiles().size)
        assertEquals("7|abcdefg||7", savedOnStop(game, 2))
        repeat(7) { tapTile(0) }
        advance(500)
        click("Menu")
        // Menu finishes the game activity, which leads back to the menu.
        game.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun customLevelEndsWithItsMenusWithoutNewMapAndRestartGivesItsLayoutBack() {
        SoundManager.initialize(context)
        // A custom level: one row of 12 made of four triples.
        val won = play(-1, "12|3a3b3c3d||7")
        repeat(12) { tapTile(0) }
        advance(500)
        compose.onNodeWithText("You won!").assertExists()
        compose.onNodeWithText("Share").assertExists()
        // A custom level has no New map button, but still plays the win sound.
        compose.onNodeWithText("New map").assertDoesNotExist()
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.won))
        // Closed so that the next launch starts the same code fresh.
        won.close()
        play(-1, "12|3a3b3c3d||7")
        listOf(0, 0, 1, 1, 2, 2, 3).forEach { tapTile(it) } // a a b b c c d: a full bar
        advance(500)
        compose.onNodeWithText("Game over").assertExists()
        compose.onNodeWithText("New map").assertDoesNotExist()
        click("Restart")
        advance(500)
        repeat(12) { tapTile(0) } // the same layout, so the same taps win it
        advance(500)
        compose.onNodeWithText("You won!").assertExists()
    }

    @Test
    fun kidsGameHasNoHelpAndItsMenusGoOnByThemselves() {
        val game = play(0, "7|3a4W||7")
        compose.onNode(hasText("Help") and hasClickAction()).assertDoesNotExist()
        repeat(3) { tapTile(0) }
        advance(500) // the end menu takes taps after half a second
        compose.onNodeWithText("Next map in 5").assertExists()
        // Kids wins are not counted.
        assertEquals(0, ProgressManager.getWins(context, 0))
        // The five-second countdown ends first, then half a second is given for the new board.
        advance(5000)
        advance(500)
        compose.onNodeWithText("Well done!").assertDoesNotExist()
        val newMap = savedOnStop(game, 0)
        // A new 7 by 7 map replaces the finished one, so the code differs.
        assertNotEquals("7|3a4W||7", newMap)
        assertEquals(7 to 7, boardSize(newMap))
    }

    @Test
    fun kidsLoseMenuRestartsByItselfAndItsMenuButtonLeaves() {
        val game = play(0, "7|abcdefg||7")
        repeat(7) { tapTile(0) }
        advance(500)
        // After a Kids loss, a countdown restarts the same map by itself.
        compose.onNodeWithText("Try again in 5").assertExists()
        advance(5000)
        advance(500)
        // All seven starting tiles are back.
        assertEquals(7, tiles().size)
        repeat(7) { tapTile(0) }
        advance(500)
        click("Menu")
        game.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun helpMenuGivesEachAidOnceWhileItIsAvailable() {
        // A bottom row of seven tiles under a hidden row of seven.
        val game = play(2, "7|abcabcabcabcab||7")
        click("Help")
        click("+1 slot")
        // +1 slot raises the bar size, the code's last field, from 7 to 8.
        assertTrue(savedOnStop(game, 2)!!.endsWith("|8"))
        click("Help")
        // Each aid is offered only once, so it is gone from the second Help menu.
        compose.onNodeWithText("+1 slot").assertDoesNotExist()
        // With autoAdvance off, the clock stops 450 ms into the shuffle so the tap lands
        // mid-animation.
        compose.mainClock.autoAdvance = false
        click("Shuffle")
        advance(450)
        tapTile(0) // mid-blink: no tile leaves with a passing symbol
        compose.mainClock.autoAdvance = true
        advance(1000)
        val shuffled = savedOnStop(game, 2)!!
        // The bar is empty, and the extra slot survives the shuffle.
        assertTrue(shuffled.endsWith("||8"))
        val chars = { code: String -> decodeStringToGameState(code).tiles.flatten().map { it!!.imageChar }.sorted() }
        // A shuffle only moves symbols: the sorted symbols match the original code's.
        assertEquals(chars("7|abcabcabcabcab||7"), chars(shuffled))
        // The default of 1 means a missing key would fail this check; only a stored 0 passes.
        assertEquals(0, saves.getInt(GameConstants.shuffleUsesKey(2), 1))
        click("Help")
        compose.onNodeWithText("Shuffle").assertDoesNotExist()
        click("Reveal map")
        // Reveal map shows a 10-second countdown, and no tile can be tapped during it.
        compose.onNodeWithText("10").assertExists()
        assertTrue(tiles().isEmpty())
        advance(10_000)
        compose.onNodeWithText("10").assertDoesNotExist()
        assertEquals(7, tiles().size)
        // With every aid used, the Help button is gone.
        compose.onNode(hasText("Help") and hasClickAction()).assertDoesNotExist()
        // Stopping the game is what writes the reveal flag that is checked next.
        savedOnStop(game, 2)
        assertTrue(saves.getBoolean(GameConstants.revealMapUsedKey(2), false))
    }

    @Test
    fun backPausesAndThePauseMenuContinuesSharesTheLayoutAndLeaves() {
        val game = play(2, "7|abcdefg||7")
        tapTile(0)
        // Back opens the pause menu instead of leaving the game.
        back(game)
        click("Continue")
        compose.onNodeWithText("Paused").assertDoesNotExist()
        back(game)
        click("Share")
        lateinit var chooser: Intent
        // Share starts a chooser around an ACTION_SEND. Its text is the starting layout even after
        // one tap, so no progress is shared.
        game.onActivity { chooser = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The single-argument getParcelableExtra is deprecated on newer platforms but still works
        // here.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("7|abcdefg||7", send.getStringExtra(Intent.EXTRA_TEXT))
        click("Menu")
        game.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun leavingSavesTheGameAndPlayingAgainResumesIt() {
        val first = play(2, "7|ac5Waba4W||7")
        tapTile(0)
        click("Help")
        click("Shuffle")
        advance(1000)
        // Closing destroys the activity, and the game is saved on the way out.
        first.close()
        val saved = saves.getString(GameConstants.mapKey(2), null)!!
        // The saved bar holds the one a that was tapped.
        assertTrue(saved.endsWith("|a|7"))
        assertEquals(0, saves.getInt(GameConstants.shuffleUsesKey(2), 1))

        // With no savedMap, the game can only come from what the first game saved.
        val again = play(2, waitForBoard = false)
        // A resumed game shows its own loading text, naming the difficulty.
        compose.onNodeWithText("Loading your Normal game…").assertExists()
        advance(500)
        compose.onNodeWithText("Game continued").assertExists()
        click("Help")
        compose.onNodeWithText("Shuffle").assertDoesNotExist()
        compose.onNodeWithText("Reveal map").assertExists()
        click("Close")
        // The resumed game saves the same code, so resuming changed nothing.
        assertEquals(saved, savedOnStop(again, 2))
    }

    @Test
    fun firstEasyGameShowsTheTutorialOnce() {
        val first = play(1, "7|abcdefg||7")
        compose.onNodeWithText("How to play").assertExists()
        // OK dismisses the tutorial.
        click("OK")
        compose.onNodeWithText("How to play").assertDoesNotExist()
        first.close()
        // The second Easy game does not show the tutorial again.
        play(1)
        compose.onNodeWithText("How to play").assertDoesNotExist()
    }
}
