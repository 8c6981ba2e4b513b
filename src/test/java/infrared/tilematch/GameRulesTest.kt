/*
 * Unit tests of the game logic with no UI. A GameState is built straight from a decoded map code,
 * and tiles reach the bar through onFlyingTileArrived, the call the tests say ends a tile's
 * flight. The tests also check the map-code format, the random generator,
 * ensurePlayabilityAndCorrectGrid and ProgressManager's unlock thresholds, each with small
 * concrete codes. Wins go into the app's progress preferences, which the unlock test also edits
 * directly.
 */
package infrared.tilematch

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import infrared.tilematch.constants.GameConstants
import infrared.tilematch.data.FlyingTile
import infrared.tilematch.data.GameState
import infrared.tilematch.data.Tile
import infrared.tilematch.gamelogic.decodeStringToGameState
import infrared.tilematch.gamelogic.encodeGameStateToString
import infrared.tilematch.gamelogic.ensurePlayabilityAndCorrectGrid
import infrared.tilematch.gamelogic.extractLayoutFromMapString
import infrared.tilematch.gamelogic.generateRandomTileMap
import infrared.tilematch.managers.ProgressManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the game jobs rest on: visibility, the bar, map codes, generation and unlocking. */
@RunWith(AndroidJUnit4::class)
class GameRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Defaults to Normal, and passes the decoded bar and its size, so a restored bar and extra
     * slots come from the code.
     */
    private fun state(mapCode: String, difficulty: Int = 2): GameState {
        val map = decodeStringToGameState(mapCode)
        return GameState(difficulty, map.tiles, context, map.matchAreaChars, map.maxMatchAreaSize)
    }

    /** A tile landing in the bar, as onTileClick hands it on once its flight ends. */
    private fun GameState.land(char: Char) =
        onFlyingTileArrived(FlyingTile(char, Offset.Zero, Offset.Zero, Animatable(Offset.Zero, Offset.VectorConverter)))

    /**
     * The bar as a string, so a whole bar can be compared in one assertion.
     */
    private fun GameState.bar() = matchArea.map { it.imageChar }.joinToString("")

    @Test
    fun onlyTilesWithAnOpenPathToTheBottomRowAreVisible() {
        // a b c
        // W . W
        // d . e
        val game = state("3|abcW.Wd.e||7")
        val visible = { game.tiles.flatten().filter { it != null && !it.isWall && it.isVisible }.map { it!!.imageChar }.toSet() }
        assertEquals(setOf('b', 'd', 'e'), visible())
        // Once b is gone, a and c reach the bottom through its cell and the empty column.
        game.tiles[0][1]!!.isRemoved = true
        game.land('b')
        assertEquals(setOf('a', 'c', 'd', 'e'), visible())
    }

    @Test
    fun barKeepsEachKindTogetherInFirstSeenOrderAndClearsTriples() {
        val game = state("4|ABCc|abc|7") // the bar restored as a, b, c from the board's removed tiles
        assertEquals("abc", game.bar())
        // An a is placed right after the existing a, at index 1. An unseen z goes at the end, at
        // index 3, the bar's length.
        assertEquals(1, game.calculateTargetIndexForChar('a'))
        assertEquals(3, game.calculateTargetIndexForChar('z'))
        game.land('b')
        assertEquals("abbc", game.bar())
        game.land('b')
        // The third b clears all three.
        assertEquals("ac", game.bar())
    }

    @Test
    fun fullBarEndsTheGameUnlessATripleFreesTheLastSlot() {
        val full = state("7|ABCDEFg|abcdef|7")
        assertFalse(full.isGameOver)
        assertFalse(full.willCauseGameOverWithCharIncludingFlights('a'))
        // Landing g as the seventh different symbol ends the game.
        full.land('g')
        assertTrue(full.isGameOver)

        val triple = state("7|AABCDEa|aabcde|7")
        // The bar aabcde plus a makes a triple, which clears and leaves bcde.
        triple.land('a')
        assertFalse(triple.isGameOver)
        assertEquals("bcde", triple.bar())

        assertTrue(state("8|ABCDEFGh|abcdefg|7").isGameOver) // a restored full bar ends at once
        assertFalse(state("8|ABCDEFGh|abcdefg|8").willCauseGameOverWithCharIncludingFlights('h')) // +1 slot
    }

    @Test
    fun clearedBoardWinsAndCountsOnlyForDifficultiesOneToFour() {
        // A board with every tile removed is won at any difficulty, but only difficulty 3 records
        // a win.
        listOf(-1, 0, 3).forEach { assertTrue(state("4|AAAW||7", it).isGameWon) }
        assertEquals(0, ProgressManager.getWins(context, -1))
        assertEquals(0, ProgressManager.getWins(context, 0))
        assertEquals(1, ProgressManager.getWins(context, 3))
        assertFalse(state("3|WWW||7").isGameWon) // walls alone are no win
    }

    @Test
    fun mapCodesRoundTripAndTheLayoutDropsAllProgress() {
        // A bar of b and 8 slots.
        val code = "4|aB2.3W2c|b|8"
        val map = decodeStringToGameState(code)
        val bar = map.matchAreaChars.map { Tile(-1, -1, it) }
        assertEquals(code, encodeGameStateToString(map.tiles, bar, map.maxMatchAreaSize))
        assertTrue(map.tiles[0][1]!!.isRemoved)
        assertTrue(map.tiles[1][1]!!.isWall)
        assertNull(map.tiles[0][2])
        // The layout restores removed tiles as lowercase, empties the bar and sets the size back
        // to 7.
        assertEquals("4|ab2.3W2c||7", extractLayoutFromMapString(code))
        // Malformed codes decode to no tiles, which LoadLevelMenu refuses.
        listOf("", "not a map", "x|3a||7", "3|||7").forEach { assertTrue(decodeStringToGameState(it).tiles.isEmpty()) }
    }

    @Test
    fun generatedBoardsComeInTriplesAndAWalledInTileLosesAWall() {
        // A 9 by 9 board for difficulty 1.
        val tiles = generateRandomTileMap(9, 9, 1)
        assertEquals(9, tiles.size)
        val pieces = tiles.flatten().filterNotNull().filter { !it.isWall }
        assertTrue(pieces.isNotEmpty())
        // Each symbol appears in multiples of three, and only a to f are used.
        assertTrue(pieces.groupBy { it.imageChar }.values.all { it.size % 3 == 0 })
        assertTrue(pieces.all { it.imageChar in 'a'..'f' })

        // A tile walled in loses the wall below it; an unbalanced count is refused.
        val walledIn = decodeStringToGameState("3|3a3W||7").tiles.map { it.toTypedArray() }.toTypedArray()
        // One wall in row 1 becomes an empty cell. A count that is not a multiple of three gets
        // null.
        val opened = ensurePlayabilityAndCorrectGrid(walledIn)
        assertNotNull(opened)
        assertEquals(1, opened!![1].count { it == null })
        val unbalanced = decodeStringToGameState("3|2a.||7").tiles.map { it.toTypedArray() }.toTypedArray()
        assertNull(ensurePlayabilityAndCorrectGrid(unbalanced))
    }

    @Test
    fun harderDifficultiesUnlockAtTheirWinThresholds() {
        val progress = context.getSharedPreferences(GameConstants.PROGRESS_PREFS_NAME, Context.MODE_PRIVATE)
        // Difficulties 0 and 1 are open from the start. Normal needs 15 Easy wins (14 is not
        // enough), Hard needs 30 Normal wins, and Insane needs 50 Hard wins (49 is not enough).
        val unlocked = { (0..4).filter { ProgressManager.isDifficultyUnlocked(context, it) } }
        assertEquals(listOf(0, 1), unlocked())
        progress.edit().putInt(GameConstants.winsKey(1), 14).commit()
        assertEquals(listOf(0, 1), unlocked())
        progress.edit().putInt(GameConstants.winsKey(1), 15).putInt(GameConstants.winsKey(2), 30).putInt(GameConstants.winsKey(3), 49).commit()
        assertEquals(listOf(0, 1, 2, 3), unlocked())
        progress.edit().putInt(GameConstants.winsKey(3), 50).commit()
        assertEquals(listOf(0, 1, 2, 3, 4), unlocked())
    }
}
