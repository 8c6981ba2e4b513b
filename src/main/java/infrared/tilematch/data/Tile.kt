package infrared.tilematch.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Represents a single tile in the game grid.
 *
 * @param row The row index of the tile in the grid.
 * @param col The column index of the tile in the grid.
 * @param initialImageChar The initial character representing the tile image.
 * @property imageChar State for the character representing the tile image.
 * @param isWall Indicates whether the tile is a wall.
 * @property isVisible State for visibility.
 * @property isRemoved State for whether the tile has been removed from the grid.
 */
data class Tile(
    val row: Int,
    val col: Int,
    var initialImageChar: Char,
    var isWall: Boolean = false
) {
    /**
     * Seeded once from initialImageChar at construction and not part of data-class equality, so
     * tiles with equal position, char and wall flag compare equal whatever their state.
     */
    var imageChar by mutableStateOf(initialImageChar)
    var isVisible by mutableStateOf(false)
    var isRemoved by mutableStateOf(false)
}
