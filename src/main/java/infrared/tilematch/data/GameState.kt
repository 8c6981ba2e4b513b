/*
 * Holds a tile-matching board and its match tray as Compose state, and drives taps, tile flights,
 * triple clearing, visibility, win and loss, and the power-ups. A tap marks a visible board tile
 * removed and animates a FlyingTile to its slot. On arrival a placeholder tile is inserted into
 * the tray, any group of three is cleared, and visibility, loss and win are checked again. A
 * remaining tile is visible only if a path through empty or removed cells reaches the bottom row,
 * unless the reveal power-up is active. The suspend functions must run inside a coroutine.
 */
package infrared.tilematch.data

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import infrared.tilematch.managers.ProgressManager
import infrared.tilematch.managers.SoundManager
import infrared.tilematch.ui.GameLayout
import infrared.tilematch.utils.playTileSound
import kotlinx.coroutines.delay

class GameState(
    val difficulty: Int,
    val tiles: List<List<Tile?>>,
    val context: Context,
    restoredMatchAreaChars: List<Char> = listOf(),
    initialMaxMatchAreaSize: Int = 7,
    initialShuffleUses: Int = 1,
    initialRevealMapUsed: Boolean = false
) {
    val rows = tiles.size
    /**
     * Taken from the first row only, and 0 for an empty board.
     */
    val cols = tiles.firstOrNull()?.size ?: 0
    val matchArea = mutableStateListOf<Tile>()
    var isGameOver by mutableStateOf(false)
    var isGameWon by mutableStateOf(false)
    var maxMatchAreaSize by mutableStateOf(initialMaxMatchAreaSize)
    /**
     * A restored capacity above the default of 7 means the extra slot was already granted, so 8
     * gives true.
     */
    var hasUsedPlusOneSlot by mutableStateOf(initialMaxMatchAreaSize > 7)
    var shuffleUsesRemaining by mutableStateOf(initialShuffleUses)
    var hasUsedRevealMap by mutableStateOf(initialRevealMapUsed)
    var isMapRevealed by mutableStateOf(false)
    var revealTimeRemaining by mutableStateOf(0)

    /**
     * Tiles in flight count against tray capacity before they land.
     */
    val flyingTiles = mutableStateListOf<FlyingTile>()
    /** Set while the shuffle blinks, when tiles show passing symbols that no tap may take. */
    private var isShuffling = false

    init {
        // Each saved char is matched to a distinct removed tile with the same char. Chars with no
        // removed tile left are skipped. Example: chars [A, A] with removed tiles A1, A2 and B
        // give a tray of A1, A2.
        if (restoredMatchAreaChars.isNotEmpty()) {
            // Восстанавливаем match area: находим соответствующие плитки и добавляем их в matchArea
            val allTiles = tiles.flatten().filterNotNull().toMutableList()
            val removedTiles = allTiles.filter { it.isRemoved }.toMutableList()
            restoredMatchAreaChars.forEach { char ->
                val tile = removedTiles.find { it.imageChar == char }
                if (tile != null) {
                    matchArea.add(tile)
                    removedTiles.remove(tile)
                }
            }
        }
        // A restored game may already be won, or may have a full tray.
        updateVisibilityFromBottom()
        checkWinCondition()
        if (matchArea.size >= maxMatchAreaSize) isGameOver = true
    }

    /**
     * Equal chars sit together in the tray, and groups are ordered by first appearance. The result
     * is the index just after the char's group, or the tray end for a new char. Example: tray [A,
     * A, B] gives 2 for A, 3 for B and 3 for C.
     */
    fun calculateTargetIndexForChar(char: Char): Int {
        val inAreaGroups = matchArea.groupBy { it.imageChar }
        val sortedInAreaGroups = inAreaGroups.entries.sortedBy { (groupChar, _) -> matchArea.indexOfFirst { it.imageChar == groupChar } }
        var cumulativeIndex = 0
        sortedInAreaGroups.forEach { (groupChar, groupTiles) ->
            if (groupChar == char) return cumulativeIndex + groupTiles.size
            cumulativeIndex += groupTiles.size
        }
        return matchArea.size
    }

    /**
     * Only counts are used, so the char does not affect the result. With capacity 7, a tray of 4
     * plus 3 flights plus 1 gives 8, which blocks the tap.
     */
    fun willCauseGameOverWithCharIncludingFlights(char: Char): Boolean {
        // Симулируем добавление: matchArea.size + flyingTiles.size + 1 (для этой плитки)
        // Если 7 уже в полёте, то +1 плитка = 8 > 7, возвращаем true (ЗАПРЕТ!)
        // Если 6 в полёте, то +1 = 7 ≤ 7, возвращаем false (РАЗРЕШАЕМ)
        return matchArea.size + flyingTiles.size + 1 > maxMatchAreaSize
    }

    suspend fun onTileClick(row: Int, col: Int, layout: GameLayout) {
        val tile = tiles[row][col] ?: return
        if (isGameOver || isGameWon || isShuffling || !tile.isVisible || matchArea.contains(tile)) return

        // Завершаем все активные анимации падения перед обработкой нового клика
        flyingTiles.toList().forEach { flyingTile ->
            flyingTile.animOffset.snapTo(flyingTile.endOffset)
            onFlyingTileArrived(flyingTile)
        }

        // Проверяем, не превысит ли добавление этой плитки лимит
        if (willCauseGameOverWithCharIncludingFlights(tile.imageChar)) return

        // Marked removed at once, so the same tile cannot be queued twice while its visibility is
        // not yet updated.
        tile.isRemoved = true
        val targetIndex = calculateTargetIndexForChar(tile.imageChar)
        val startOffset = layout.tilePositions[row][col]
        // The x value steps one block per tray slot, and y lies one board height below startY.
        // Example: targetIndex 2 with a 40 dp block gives startX + 80 dp.
        val endOffset = Offset((layout.startX + layout.blockSize * targetIndex).value, (layout.startY + layout.blockSize * rows).value)

        val anim = Animatable(startOffset, Offset.VectorConverter)
        val flyingTile = FlyingTile(tile.imageChar, startOffset, endOffset, anim)
        flyingTiles.add(flyingTile)

        anim.animateTo(endOffset, tween(250))
        onFlyingTileArrived(flyingTile)
    }

    /**
     * The tray gets a new placeholder with position -1, -1 rather than the board tile. The index
     * is computed again because the tray may have changed during the flight.
     */
    fun onFlyingTileArrived(flying: FlyingTile) {
        val targetIndex = calculateTargetIndexForChar(flying.imageChar)
        val placeholder = Tile(-1, -1, flying.imageChar)
        placeholder.isRemoved = true
        matchArea.add(targetIndex, placeholder)

        val inAreaGroup = matchArea.filter { it.imageChar == flying.imageChar }
        // The sound depends on the group size after insertion.
        playTileSound(context, inAreaGroup.size)
        if (inAreaGroup.size == 3) {
            matchArea.removeAll(inAreaGroup)
        }
        // Checked after clearing, so a third match that frees slots does not end the game.
        if (matchArea.size >= maxMatchAreaSize) isGameOver = true
        
        flyingTiles.remove(flying)
        updateVisibilityFromBottom()
        checkWinCondition()
    }

    /**
     * Takes one use per completed shuffle. An empty board returns at 135 without taking a use.
     */
    suspend fun shuffleWithAnimation() {
        if (shuffleUsesRemaining <= 0) return
        
        SoundManager.playShuffleSound(context)
        
        // Небольшая задержка перед началом анимации
        delay(100)
        
        val allTiles = tiles.flatten().filterNotNull()
        // Only tiles still on the board and not walls are shuffled.
        val activeTiles = allTiles.filter { !it.isRemoved && !it.isWall }
        
        if (activeTiles.isEmpty()) return
        
        // Сохраняем исходные иконки для последующего перемешивания
        val originalChars = activeTiles.map { it.imageChar }
        val availableChars = originalChars.distinct()
        
        if (availableChars.isEmpty()) {
            shuffleUsesRemaining--
            updateVisibilityFromBottom()
            return
        }
        
        // Анимация "мигания" иконками
        isShuffling = true
        for (i in 0 until 5) {
            activeTiles.forEach { tile ->
                tile.imageChar = availableChars.random()
            }
            delay(80)
        }
        
        // Окончательное перемешивание с сохранением количества
        val shuffledChars = originalChars.shuffled()
        activeTiles.forEachIndexed { index, tile ->
            tile.imageChar = shuffledChars[index]
        }
        isShuffling = false
        
        shuffleUsesRemaining--
        updateVisibilityFromBottom()
    }

    /**
     * Allowed once per game. It counts revealTimeRemaining from 10 down to 1, one step per second,
     * then hands visibility back to the path search.
     */
    suspend fun revealMapTemporarily() {
        if (hasUsedRevealMap || isMapRevealed) return
        
        SoundManager.playRevealSound(context)
        
        hasUsedRevealMap = true
        isMapRevealed = true
        updateVisibilityBasedOnReveal()
        
        // Отсчет 10 секунд до конца показа
        for (i in 10 downTo 1) {
            revealTimeRemaining = i
            delay(1000)
        }
        
        isMapRevealed = false
        revealTimeRemaining = 0
        updateVisibilityFromBottom() // Возвращаемся к нормальной логике
    }

    /**
     * Raises capacity to 8, at most once.
     */
    fun grantPlusOneSlotReward() {
        if (hasUsedPlusOneSlot) return
        SoundManager.playExtraSlotSound(context)
        maxMatchAreaSize = 8
        hasUsedPlusOneSlot = true
    }

    /**
     * A win needs every non-wall tile removed. Difficulties -1 and 0 record no win.
     */
    private fun checkWinCondition() {
        if (isGameWon || isGameOver) return
        val allTiles = tiles.flatten().filterNotNull().filter { !it.isWall }
        if (allTiles.isNotEmpty() && allTiles.all { it.isRemoved }) {
            isGameWon = true
            if (difficulty != -1 && difficulty != 0) ProgressManager.incrementWins(context, difficulty)
        }
    }

    /**
     * Everything is hidden first, so removed tiles stay hidden. Each remaining tile is then shown
     * only if its path search succeeds.
     */
    private fun updateVisibilityFromBottom() {
        if (isMapRevealed) {
            updateVisibilityBasedOnReveal()
            return
        }
        tiles.flatten().filterNotNull().forEach { tile -> tile.isVisible = false }
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                val tile = tiles[r][c]
                if (tile != null && !tile.isRemoved) {
                    tile.isVisible = hasPathThroughEmptyToBottom(r, c)
                }
            }
        }
    }

    private fun updateVisibilityBasedOnReveal() {
        tiles.flatten().filterNotNull().forEach { tile ->
            if (!tile.isRemoved && !tile.isWall) {
                tile.isVisible = true
            }
        }
    }

    /**
     * Breadth-first search from the tile's own cell. It may step only into cells that are null or
     * hold a removed tile, and it succeeds on reaching the last row. A tile already in the bottom
     * row succeeds at once. Example: a tile at row 0 of a three-row board, with a removed tile
     * below it and an empty cell under that, is visible.
     */
    private fun hasPathThroughEmptyToBottom(startRow: Int, startCol: Int): Boolean {
        val visited = Array(rows) { BooleanArray(cols) }
        val queue = ArrayDeque<Pair<Int, Int>>()
        queue.add(Pair(startRow, startCol))
        visited[startRow][startCol] = true
        val directions = listOf(Pair(-1, 0), Pair(1, 0), Pair(0, -1), Pair(0, 1))
        while (queue.isNotEmpty()) {
            val (curR, curC) = queue.removeFirst()
            if (curR == rows - 1) return true
            for ((dr, dc) in directions) {
                val nr = curR + dr
                val nc = curC + dc
                if (nr in 0 until rows && nc in 0 until cols && !visited[nr][nc]) {
                    val neighbor = tiles.getOrNull(nr)?.getOrNull(nc)
                    // A remaining tile, wall or not, blocks the path.
                    if ((nr != startRow || nc != startCol) && neighbor != null && !neighbor.isRemoved) continue
                    visited[nr][nc] = true
                    queue.add(Pair(nr, nc))
                }
            }
        }
        return false
    }
}
