/*
 * Gives every screen one shared theme entry point, so colour or type changes belong in this single
 * wrapper.
 */
package infrared.tilematch.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The app's theme: Material 3 with its default colours and type. */
@Composable
fun TileMatchTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
