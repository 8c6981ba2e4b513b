/*
 * Shows the main menu over a background image. SoundManager is initialized for the activity's
 * lifetime and released in onDestroy. The night mode flag is read from settings again each time
 * the title is tapped, and that value drives both the background and the menu.
 */
package infrared.tilematch

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import infrared.tilematch.managers.SettingsManager
import infrared.tilematch.managers.SoundManager
import infrared.tilematch.ui.BackgroundImage
import infrared.tilematch.ui.MenuScreen
import infrared.tilematch.ui.theme.TileMatchTheme

class MenuActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialized before any content is set, and paired with the release in onDestroy.
        SoundManager.initialize(this)

        enableEdgeToEdge()
        setContent {
            TileMatchTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    var tapCount by remember { mutableStateOf(0) }

                    // Use remember(tapCount) to get a fresh value from prefs on each change.
                    val context = LocalContext.current
                    // tapCount is the remember key, so each tap drops the cached state and
                    // re-reads the setting. A change to night mode shows after the next title tap.
                    val isNightModeEnabled by remember(tapCount) {
                        mutableStateOf(SettingsManager.isNightModeEnabled(context))
                    }

					//BACKGROUND
					Box(
						modifier = Modifier
							.fillMaxSize()
							.padding(innerPadding),
						contentAlignment = Alignment.Center
					)
					{
						// Drawn first inside the Box, so MenuScreen is layered on top of it.
						BackgroundImage(isNightModeEnabled)
						MenuScreen(
							onTitleTap = { tapCount++ },
							isNightModeEnabled = isNightModeEnabled
						)
					}
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the initialize call in onCreate.
        SoundManager.release()
    }
}
