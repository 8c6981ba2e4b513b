package infrared.tilematch.ui

import infrared.tilematch.data.GameState
import infrared.tilematch.data.Tile

/**
 * TileClickAction represents a click action on a tile in the game.
 *
 * @property gameState The current game state
 * @property tile The tile that was clicked
 * @property layout The current layout information
 */
private class TileClickAction(
    private val gameState: GameState,
    private val tile: Tile,
    private val layout: GameLayout
) {
    /**
     * Invokes the click action by delegating to the GameState's onTileClick method.
     */
    suspend operator fun invoke() {
        // Passes row and column rather than the tile, and suspends until GameState finishes
        // handling the click.
        gameState.onTileClick(tile.row, tile.col, layout)
    }
}

/** A tap on a visible tile of the board, run through [TileClickAction]. */
suspend fun tileTapped(gameState: GameState, tile: Tile, layout: GameLayout) = TileClickAction(gameState, tile, layout)()
