package infrared.tilematch.data

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset

/**
 * Represents a tile that is temporarily flying from the grid to the match area.
 *
 * @param imageChar The character of the tile to draw.
 * @param startOffset The starting absolute position on the screen.
 * @param endOffset The ending absolute position on the screen.
 * @param animOffset An [Animatable] that drives the flight.
 */
data class FlyingTile(
    val imageChar: Char,
    val startOffset: Offset,
    val endOffset: Offset,
    val animOffset: Animatable<Offset, AnimationVector2D>
)
