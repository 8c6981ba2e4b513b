package infrared.tilematch.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp

/**
 * GameLayout encapsulates all the layout-related information for the game board.
 * This makes it easier to pass related layout data between functions.
 */
data class GameLayout(
    val blockSize: Dp,
    val gameWidthBlocks: Int,
    val gameHeightBlocks: Int,
    val startX: Dp,
    val startY: Dp,
    val tilePositions: List<List<Offset>>,
    val extraBottomHeight: Dp
)
