/*
 * Builds the game screen's Compose UI: styled buttons, the help, pause, win and lose menus, the
 * loading and countdown overlays, and the tile board with its frame. rememberGameLayout turns the
 * grid size and the screen size into a GameLayout of block size, origin and per-cell offsets.
 * DrawGameTiles and DrawBorderAroundGameGrid both read that layout and place TileImage calls at
 * absolute dp offsets. Each tile's image comes from its flags in GameState through tileImageRes or
 * altTileImageRes, and a tap on an interactive tile launches tileTapped in the caller's coroutine
 * scope. The dark-mode flag is passed into each drawing call, where it either tints images or
 * swaps button colors.
 */
package infrared.tilematch.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import infrared.tilematch.R
import infrared.tilematch.data.GameState
import infrared.tilematch.data.Tile
import infrared.tilematch.enums.ButtonType
import infrared.tilematch.utils.BaseMenu
import infrared.tilematch.utils.playMenuClickSound
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.ceil

/**
 * Maps each ButtonType to a fixed container and content color pair, with dark mode choosing the
 * pair. The when has no else branch, so adding a ButtonType entry stops compilation until it gets
 * a branch here.
 */
@Composable
private fun getButtonColorsForType(type: ButtonType, isDarkMode: Boolean): ButtonColors {
    return when(type) {
        ButtonType.Normal -> if (isDarkMode) ButtonDefaults.buttonColors(containerColor = Color.DarkGray, contentColor = Color.White) else ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)
        ButtonType.Destructive -> if(isDarkMode) ButtonDefaults.buttonColors(containerColor = Color(0xFF9E2B25), contentColor = Color.White) else ButtonDefaults.buttonColors(containerColor = Color(0xFFF44336), contentColor = Color.White)
    }
}

/**
 * Shared menu button with a fixed 50dp height and 12dp corners, colored through
 * getButtonColorsForType.
 */
@Composable
fun StyledGameButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    isEnabled: Boolean = true,
    isDarkMode: Boolean = false,
    type: ButtonType = ButtonType.Normal
) {
    // Read here because the click sound needs a Context inside the onClick lambda.
    val context = LocalContext.current

    // The click sound plays before the caller's onClick runs, so the sound still starts when the
    // callback closes the menu. A disabled button does not call onClick, so it stays silent.
    Button(
        onClick = {
            playMenuClickSound(context)
            onClick()
        },
        modifier = modifier.height(50.dp),
        enabled = isEnabled,
        shape = RoundedCornerShape(12.dp),
        colors = getButtonColorsForType(type, isDarkMode)
    ) {
        // The label text doubles as the icon's content description, and the 8dp gap is added only
        // when an icon is present.
        if (icon != null) {
            Icon(imageVector = icon, contentDescription = text)
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(text = text, fontWeight = FontWeight.Bold)
    }
}

/** This helper button appears in the top-right corner during gameplay.
 * It opens the Help menu */
@Composable
fun HelpButton(
    onClick: () -> Unit,
    isEnabled: Boolean,
    icon_or_text: String? = null,
    isDarkMode: Boolean
) {
    // Needed for playMenuClickSound in the click handler.
    val context = LocalContext.current

    // Each theme has its own green for the enabled state, and the choice also depends on
    // isEnabled.
    val buttonColors = if (isDarkMode) {
        ButtonDefaults.buttonColors(
            containerColor = if (isEnabled) Color(0xFF1B5E20) else Color.DarkGray,
            contentColor = Color.White
        )
    } else {
        ButtonDefaults.buttonColors(
            containerColor = if (isEnabled) Color(0xFF3D9F40) else Color.Gray,
            contentColor = Color.White
        )
    }

    // The 40dp height matches the room inside TopMenuBar: a 56dp row minus 8dp of vertical padding
    // above and below leaves 40dp. The smaller horizontal content padding keeps the button narrow.
    Button(
        onClick = {
            playMenuClickSound(context)
            onClick()
        },
        modifier = Modifier
            .wrapContentSize()
            .height(40.dp),
        enabled = isEnabled,
        shape = RoundedCornerShape(12.dp),
        colors = buttonColors,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        content = ComposableSingletonsGameComposables.helpButtonContent
    )
}

/** the full-screen background, night or day */
@Composable
fun BackgroundImage(isNightModeEnabled: Boolean) {
    // Crop scales the image to cover the whole screen while keeping its aspect ratio, and cuts off
    // whatever overflows.
    Image(
        painter = painterResource(id = if (isNightModeEnabled) R.drawable.game_bg_night else R.drawable.game_bg),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop
    )
}

/** alert the players when the maps reveal itself */
@Composable
fun RevealCountdownOverlay(countdown: Int) {
    // The outer box fills the screen and pushes its content below the status bar inset, so the
    // badge sits centered just under it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(enabled = false) { }
            .windowInsetsPadding(WindowInsets.statusBars),
        contentAlignment = Alignment.TopCenter
    ) {
        // RoundedCornerShape(50) means 50 percent corners, which gives the badge round pill-shaped
        // ends.
        Box(
            modifier = Modifier
                .padding(top = 16.dp)
                .background(
                    color = Color.Black.copy(alpha = 0.7f),
                    shape = RoundedCornerShape(50)
                )
                .padding(horizontal = 24.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = countdown.toString(),
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/** this menu appears when the player taps the help button in the top-right corner during gameplay.*/
@Composable
fun HelpMenu(onClose: () -> Unit,
             onPlusOneSlotClicked: () -> Unit,
             isPlusOneVisible: Boolean,
             onShuffleClicked: () -> Unit,
             isShuffleVisible: Boolean,
             onRevealMapClicked: () -> Unit,
             isRevealVisible: Boolean,
             isDarkMode: Boolean) {

    // Each help option appears only when its visibility flag is true. The same flag is passed as
    // isEnabled, so any button that is shown is enabled. The close button is always shown and uses
    // the Destructive colors.
    BaseMenu(title = stringResource(R.string.game_helpmenu_title), isDarkMode = isDarkMode) {
        if (isPlusOneVisible) {
            StyledGameButton(
                text = stringResource(R.string.game_helpmenu_extraspace_button),
                onClick = onPlusOneSlotClicked,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Default.Add,
                isEnabled = isPlusOneVisible,
                isDarkMode = isDarkMode
            )
            // The spacer sits inside the condition, so a hidden option leaves no empty gap.
            Spacer(modifier = Modifier.height(16.dp))
        }

        if (isShuffleVisible) {
            StyledGameButton(
                text = stringResource(R.string.game_helpmenu_shuffle_button),
                onClick = onShuffleClicked,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Default.Refresh,
                isEnabled = isShuffleVisible,
                isDarkMode = isDarkMode
            )
            Spacer(modifier = Modifier.height(16.dp))
        }

        if (isRevealVisible) {
            StyledGameButton(
                text = stringResource(R.string.game_helpmenu_reveal_button),
                onClick = onRevealMapClicked,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Default.Visibility,
                isEnabled = isRevealVisible,
                isDarkMode = isDarkMode
            )
        }

        // This fixed 24dp gap before the close button stays even when all three options are
        // hidden.
        Spacer(modifier = Modifier.height(24.dp))

        StyledGameButton(
            text = stringResource(R.string.game_helpmenu_close_buton),
            onClick = onClose,
            modifier = Modifier.fillMaxWidth(),
            isDarkMode = isDarkMode,
            type = ButtonType.Destructive
        )
    }
}

//dialogs
@Composable
fun StyledPauseMenu(onContinue: () -> Unit, onExit: () -> Unit, onShare: () ->Unit,
                    isDarkMode: Boolean) {
    // Continue spans the full width. Share and the menu exit share the row below it.
    BaseMenu(title = stringResource(R.string.game_pausedialog_title), isDarkMode = isDarkMode) {
        StyledGameButton(
            text = stringResource(R.string.game_pausedialog_continue_button),
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.Default.PlayArrow,
            isDarkMode = isDarkMode
        )
        Spacer(modifier = Modifier.height(16.dp))

        // spacedBy puts 16dp between the two buttons. Their weights then split the rest of the
        // width evenly.
        Row (
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ){
            StyledGameButton(
                text = stringResource(R.string.game_pausedialog_share_button),
                onClick = onShare,
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Share,
                isDarkMode = isDarkMode
            )
            StyledGameButton(
                text = stringResource(R.string.game_pausedialog_menu_button),
                onClick = onExit,
                modifier = Modifier.weight(1f),
                icon = Icons.Default.ExitToApp,
                isDarkMode = isDarkMode,
                type = ButtonType.Destructive
            )
        }
    }
}

/** player lose screen */
@Composable
fun StyledGameOverMenu(onRestart: () -> Unit, onGenerateNew: () -> Unit, onGoToMenu: () -> Unit,
                       showNewButton: Boolean, isKidsMode: Boolean,
                       isDarkMode: Boolean) {
    // Used by the plain Button and TextButton below, which do not go through StyledGameButton and
    // so play the click sound themselves.
    val context = LocalContext.current
    if (isKidsMode) {
        // In kids mode the screen restarts on its own. The counter starts at 5 and survives
        // recomposition because it is remembered.
        var countdown by remember { mutableStateOf(5) }
        // Keyed on Unit, this effect runs once while the menu stays in composition. Each
        // one-second tick lowers the counter and recomposes the label. After five ticks, about
        // five seconds, it calls onRestart. If the menu leaves composition earlier, the coroutine
        // is cancelled and this path never calls onRestart.
        LaunchedEffect(Unit) {
            while (countdown > 0) {
                delay(1000)
                countdown--
            }
            onRestart()
        }

        BaseMenu(title = stringResource(R.string.game_losedialog_kids_title), isDarkMode = isDarkMode) {
            Button(
                onClick = {
                    playMenuClickSound(context)
                    onRestart()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(80.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF2196F3),
                    contentColor = Color.White
                )
            ) {
                // The countdown is a format argument, so the label reads the seconds left: 5, 4,
                // 3, 2, 1, and then 0 just before onRestart fires.
                Text(
                    text = stringResource(R.string.game_losedialog_kids_restart_button, countdown),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // A quieter way out to the main menu, which also plays the click sound before
            // onGoToMenu.
            TextButton(
                onClick = {
                    playMenuClickSound(context)
                    onGoToMenu()
                },
                content = ComposableSingletonsGameComposables.loseDialogKidsMenuButtonContent
            )
        }

    }else {
        // Outside kids mode there is no timer, and nothing happens until the player picks a
        // button.
        BaseMenu(title = stringResource(R.string.game_losedialog_title), isDarkMode = isDarkMode) {
            Text(
                text = stringResource(R.string.game_losedialog_description),
                modifier = Modifier.padding(bottom = 24.dp),
                color = Color.LightGray
            )
            StyledGameButton(
                text = stringResource(R.string.game_losedialog_restart_button),
                onClick = onRestart,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Default.Refresh,
                isDarkMode = isDarkMode
            )

            Spacer(modifier = Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // When showNewButton is false, the menu button is the only weighted child and
                // fills the whole row.
                if (showNewButton) {
                    StyledGameButton(
                        text = stringResource(R.string.game_losedialog_new_button),
                        onClick = onGenerateNew,
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.ArrowForward,
                        isDarkMode = isDarkMode
                    )
                }
                StyledGameButton(
                    text = stringResource(R.string.game_losedialog_menu_button),
                    onClick = onGoToMenu,
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.ExitToApp,
                    isDarkMode = isDarkMode,
                    type = ButtonType.Destructive
                )
            }
        }
    }
}

/** player win screen */
@Composable
fun StyledGameWonMenu(onGoToMenu: () -> Unit, onGenerateNew: () -> Unit, onShare:() -> Unit,
                      showNewButton: Boolean, isKidsMode: Boolean,
                      isDarkMode: Boolean) {
    // Needed for the click sound in the kids-mode buttons.
    val context = LocalContext.current
    if (isKidsMode) {
        // Same five-second auto-advance as the lose menu, but it ends in onGenerateNew rather than
        // onRestart.
        var countdown by remember { mutableStateOf(5) }
        // Runs once per appearance of this menu. Leaving composition before the counter reaches 0
        // cancels it, so onGenerateNew is not called from here.
        LaunchedEffect(Unit) {
            while (countdown > 0) {
                delay(1000)
                countdown--
            }
            onGenerateNew()
        }

        BaseMenu(title = stringResource(R.string.game_wondialog_kids_title), isDarkMode = isDarkMode) {
            Button(
                onClick = {
                    playMenuClickSound(context)
                    onGenerateNew()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(80.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF4CAF50),
                    contentColor = Color.White
                )
            ) {
                // Shows the remaining seconds through the string's format argument.
                Text(
                    text = stringResource(R.string.game_wondialog_kids_restart_button, countdown),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Lets the child leave for the main menu before the countdown starts a new level.
            TextButton(
                onClick = {
                    playMenuClickSound(context)
                    onGoToMenu()
                },
                content = ComposableSingletonsGameComposables.wonDialogKidsMenuButtonContent
            )
        }

    } else {
        // Outside kids mode the win menu waits for an explicit choice.
        BaseMenu(title = stringResource(R.string.game_wondialog_title), isDarkMode = isDarkMode) {
            Text(
                text = stringResource(R.string.game_wondialog_description),
                modifier = Modifier.padding(bottom = 24.dp),
                color = Color.LightGray
            )

            // Unlike the lose menu, the new-level button gets its own full-width line above the
            // row. The 16dp spacer after it stays even when the button is hidden.
            if (showNewButton) {
                StyledGameButton(
                    text = stringResource(R.string.game_wondialog_new_button),
                    onClick = onGenerateNew,
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Default.ArrowForward,
                    isDarkMode = isDarkMode
                )
            }

            Spacer(modifier = Modifier.height(16.dp))
            // Share and menu split the row evenly through their equal weights.
            Row (
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                StyledGameButton(
                    text = stringResource(R.string.game_wondialog_share_button),
                    onClick = onShare,
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.Share,
                    isDarkMode = isDarkMode
                )
                StyledGameButton(
                    text = stringResource(R.string.game_wondialog_menu_button),
                    onClick = onGoToMenu,
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.ExitToApp,
                    isDarkMode = isDarkMode,
                    type = ButtonType.Destructive
                )
            }
        }
    }
}

/** loading screen */
@Composable
fun LoadingScreen(mapDifficulty: Int, isContinuing: Boolean) {

    // -1 selects the custom-level label and 0 to 3 select their own labels. Any other value falls
    // to the insane label, so both 4 and 7, and also -2, show it.
    val difficulty_used: String = when (mapDifficulty) {
        -1 -> stringResource(R.string.game_loadingscreen_customlevel)
        0 -> stringResource(R.string.menu_kids_button)
        1 -> stringResource(R.string.menu_easy_button)
        2 -> stringResource(R.string.menu_normal_button)
        3 -> stringResource(R.string.menu_hard_button)
        else -> stringResource(R.string.menu_insane_button)
    }

    // The same difficulty label is placed into either the loading message or the generating
    // message, chosen by isContinuing.
    val string_to_show = if (isContinuing) stringResource(R.string.game_loadingscreen_load, difficulty_used) else stringResource(R.string.game_loadingscreen_generate, difficulty_used)

    // The spinner and its caption are centered on the whole screen.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = string_to_show,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

/** the menu bar showed in the top of the screen with the help button */
@Composable
fun TopMenuBar(
    onHelpClicked: () -> Unit,
    isHelpEnabled: Boolean,
    showHelpButton: Boolean,
    modifier: Modifier = Modifier,
    isDarkMode: Boolean
) {
    // The status bar inset comes before height in the chain, so it is added above the 56dp bar
    // instead of taking space from it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .height(56.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End
    ) {
        // The help button fades in and out as showHelpButton changes. Arrangement.End keeps it
        // pinned to the right edge.
        AnimatedVisibility(visible = showHelpButton, enter = fadeIn(), exit = fadeOut()) {
            // Leaves icon_or_text at its default value.
            HelpButton(onClick = onHelpClicked, isEnabled = isHelpEnabled, isDarkMode =  isDarkMode)
        }
    }
}

/**
 * Shows a message at the top of the screen that fades in and out, driven entirely by the caller's
 * visible flag.
 */
@Composable
fun ContinueGameMessage(visible: Boolean, onDismiss: () -> Unit) {
    // Keyed on visible, the effect restarts whenever the flag changes. While the flag is true it
    // waits three seconds and calls onDismiss. If visible turns false before then, the wait is
    // cancelled and onDismiss is not called.
    LaunchedEffect(visible) {
        if (visible) {
            delay(3000)
            onDismiss()
        }
    }
    // The message sits 16dp below the status bar inset, centered horizontally.
    Box(
        modifier = Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).padding(top = 16.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // Without AnimatedVisibility the message would appear and vanish instantly, without the
        // fade.
        AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut(), content = ComposableSingletonsGameComposables.gameContinuedMessage)
    }
}

/**
 * Builds a new GameLayout on every call from the current screen configuration in dp. All positions
 * it returns are dp values.
 */
@Composable
fun rememberGameLayout(gameWidthBlocks: Int, gameHeightBlocks: Int): GameLayout {
    val config = LocalConfiguration.current
    val screenWidthDp = config.screenWidthDp.dp
    val screenHeightDp = config.screenHeightDp.dp

    // The width term leaves one spare block, split as a half-block margin on each side. The height
    // term leaves 2.5 spare blocks. Example: on a 360 by 800dp screen with 8 columns and 10 rows,
    // 360/9 = 40 and 800/12.5 = 64, so the block is 40dp.
    val blockSize = minOf(screenWidthDp / (gameWidthBlocks + 1), screenHeightDp / (2.5f + gameHeightBlocks))

    // This is the space for the area below the grid, and the border includes it. In the example it
    // is 1.5 × 40 = 60dp.
    val extraBottomHeightDp = blockSize * 1.5f

    // Rows plus one block: 10 × 40 + 40 = 440dp in the example. This height is used only to center
    // the grid vertically.
    val gameHeightDp = (blockSize * gameHeightBlocks) + blockSize

    // A half-block left margin, 20dp in the example. The 8 columns take 320dp, so 20dp is also
    // left on the right.
    val startXDp = blockSize * 0.5f
    // Centers the grid vertically: (800 − 440) / 2 = 180dp in the example.
    val startYDp = (screenHeightDp - gameHeightDp) / 2

    // Indexed as [row][col]. The Offsets store dp numbers, not pixels, and TileImage turns them
    // back into dp. Example: cell row 2, column 3 gets x = 3 × 40 + 20 = 140 and y = 2 × 40 + 180
    // = 260.
    val tileScreenPositions = List(gameHeightBlocks) { r ->
        List(gameWidthBlocks) { c ->
            Offset(c * blockSize.value+startXDp.value, r * blockSize.value+startYDp.value)
        }
    }

    return GameLayout(
        blockSize = blockSize,
        gameWidthBlocks = gameWidthBlocks,
        gameHeightBlocks = gameHeightBlocks,
        startX = startXDp,
        startY = startYDp,
        tilePositions = tileScreenPositions,
        extraBottomHeight = extraBottomHeightDp
    )
}

/**
 * Draws one square image at an absolute dp position. When onClick is non-null the image becomes
 * tappable and pulses.
 */
@Composable
fun TileImage(
    painter: Painter,
    size: Dp,
    position: Offset,
    onClick: (() -> Unit)? = null,
    isDarkMode: Boolean = false
) {
    //graphical effects
    val colorFilter = if (isDarkMode) {
        // A 40% black tint. SrcAtop applies it only where the image has pixels, so transparent
        // areas stay clear.
        ColorFilter.tint(
            color = Color.Black.copy(alpha = 0.4f),
            blendMode = BlendMode.SrcAtop
        )
    } else {
        null
    }

    //begin imageModifier
    var imageModifier = Modifier
        .absoluteOffset(position.x.dp, position.y.dp)
        .size(size)

    //pulse animation whenever the tile's click action changes
    val scaleAnim = remember { Animatable(1f) }
    // The effect is keyed on the lambda's identity, so it reruns each time a different lambda
    // arrives. A non-null lambda grows the tile to 1.1 over 100ms and shrinks it back over 100ms.
    // A new key mid-pulse cancels the old run, and the new one starts from the current scale.
    LaunchedEffect(onClick) {
        if (onClick != null) {
            //size grows
            scaleAnim.animateTo(1.1f, animationSpec = tween(100))
            //size go back to normality
            scaleAnim.animateTo(1f, animationSpec = tween(100))
        }
    }

    // Non-interactive tiles keep scale 1 and ignore taps. The scale is applied after offset and
    // size, so the tile grows around its own center.
    if (onClick != null) {
        imageModifier = imageModifier.scale(scaleAnim.value).clickable { onClick() }
    }

    // FillBounds stretches the painter to exactly the requested square, whatever the image's own
    // proportions.
    Image(
        painter = painter,
        contentDescription = null,
        modifier = imageModifier,
        contentScale = ContentScale.FillBounds,
        colorFilter = colorFilter
    )
}

@Composable
fun DrawGameTiles(
    layout: GameLayout,
    gameState: GameState,
    areSymbolsEnabled: Boolean,
    isDarkMode: Boolean,
    scope: CoroutineScope
) {
    // Walks every cell in gameState.tiles. Each tile is placed only by its absolute offset, so the
    // order of the loops does not decide where it appears.
    for (row in gameState.tiles) {
        for (tile in row) {
            // Null entries are empty cells and are skipped. The key keeps each tile's own slot
            // when an earlier tile stops drawing.
            if (tile != null) key(tile) {
                // The position comes from the tile's own row and col fields, not from the loop
                // indices. Those fields must fall within the layout's grid, or the lookup throws.
                val tileScreenPos = layout.tilePositions[tile.row][tile.col]

                //match the correct image to the property of the tile
                val tilePainter = when {
                    // The order of the branches matters. A wall is always grey, a removed tile
                    // draws nothing, a face-down tile shows its group placeholder while the map is
                    // hidden, and every other tile shows its face.
                    tile.isWall -> painterResource(R.drawable.tile_grey)

                    tile.isRemoved -> null

                    // Once the map is revealed, this branch is skipped, so every non-wall tile
                    // that has not been removed shows its real face.
                    !gameState.isMapRevealed && !tile.isVisible -> painterResource(altTileImageRes(tile.imageChar))

                    else -> painterResource(tileImageRes(tile.imageChar, areSymbolsEnabled))
                }

                //drawing if not null
                if (tilePainter != null) {
                    // A tile is tappable only while the map is not revealed, the tile is visible
                    // and it is not a wall. During a reveal no tile responds to taps.
                    val isInteractive = !gameState.isMapRevealed && tile.isVisible && !tile.isWall

                    val clickAction: (() -> Unit)? = if (isInteractive) {
                        // Keying the lambda on scope, gameState, tile and layout keeps the same
                        // instance across recompositions. Otherwise TileImage's effect would see a
                        // new key and pulse on every recomposition. The tap runs tileTapped as a
                        // coroutine in the caller's scope.
                        remember(scope, gameState, tile, layout) {
                            { scope.launch { tileTapped(gameState, tile, layout) } }
                        }
                    } else {
                        null
                    }
                    //draw the tile
                    TileImage(
                        painter = tilePainter,
                        size = layout.blockSize,
                        position = tileScreenPos,
                        onClick = clickAction,
                        isDarkMode = isDarkMode
                    )
                }
            }
        }
    }
}

/**
 * Frames the grid with half-block pieces: four corners plus four repeated sides that also enclose
 * the extra bottom area.
 */
@Composable
fun DrawBorderAroundGameGrid(
    layout: GameLayout,
    borderPainters: List<Painter>,
    isDarkMode: Boolean
) {
    // borderPainters needs at least eight painters in this order: 0 top-left, 1 top, 2 top-right, 3
    // left, 4 right, 5 bottom-left, 6 bottom, 7 bottom-right. A shorter list throws.
    val bs = layout.blockSize
    // Every frame piece is half a block, 20dp in the running example.
    val halfBs = bs / 2

    //Starting position (considering the tiles are half block size)
    val startX = layout.startX - halfBs
    // The frame starts half a block up and to the left of the first tile. In the example that
    // gives x = 20 − 20 = 0 and y = 180 − 20 = 160.
    val startY = layout.startY - halfBs

    //dimensions
    val totalWidth = bs * layout.gameWidthBlocks
    // Includes the extra bottom area, so the frame is taller than the tile rows: 10 × 40 + 60 =
    // 460dp in the example.
    val totalHeight = (bs * layout.gameHeightBlocks)+layout.extraBottomHeight

    //how many half tiles I will need?
    val numHorizontalHalfTiles = 2 * layout.gameWidthBlocks
    // Used only to turn both lengths into pixels for the division below.
    val density = LocalDensity.current
    val heightPx = with(density) { totalHeight.toPx() }
    val halfBsPx = with(density) { halfBs.toPx() }
    // Rounds up so the side pieces cover the whole height, with the last piece overhanging when
    // the ratio is not whole. Example: 460/20 = 23 pieces, while 465/20 = 23.25 would give 24. The
    // width needs no rounding, because each block takes exactly two half pieces: 16 for 8 columns.
    val numVerticalHalfTiles = ceil(heightPx / halfBsPx).toInt()

    //Drawing the angles
    TileImage(borderPainters[0], halfBs, Offset(startX.value, startY.value), isDarkMode = isDarkMode) //Upper-Left corner
    // Placed right after the top side ends. In the example, x = 0 + 20 + 320 = 340, which is where
    // the sixteenth top piece, starting at 20, finishes.
    TileImage(
        borderPainters[2],
        halfBs,
        Offset(startX.value + halfBs.value + totalWidth.value, startY.value),
        isDarkMode = isDarkMode
    ) //Upper-Right corner
    // Placed right below the left side. In the example, y = 160 + 20 + 460 = 640, where the 23
    // left pieces starting at 180 end.
    TileImage(
        borderPainters[5],
        halfBs,
        Offset(startX.value, startY.value + halfBs.value + totalHeight.value),
        isDarkMode = isDarkMode
    ) //bottom-left corner
    // Combines the right-hand x and the bottom y used by the two corners above, so all four
    // corners close the frame.
    TileImage(
        borderPainters[7],
        halfBs,
        Offset(
            startX.value + halfBs.value + totalWidth.value,
            startY.value + halfBs.value + totalHeight.value
        ),
        isDarkMode = isDarkMode
    ) //bottom-right corner

    //Drawing the sides
    //Up (Index 1), Giù (Index 6), Sinistra (Index 3), Destra (Index 4)
    DrawRepeatedBorderSide(
        borderPainters[1],
        numHorizontalHalfTiles,
        Offset(startX.value + halfBs.value, startY.value),
        true,
        halfBs,
        isDarkMode
    )//up side
    // Uses the same y as the bottom corners, so it runs between them along the bottom edge.
    DrawRepeatedBorderSide(
        borderPainters[6],
        numHorizontalHalfTiles,
        Offset(startX.value + halfBs.value, startY.value + halfBs.value + totalHeight.value),
        true,
        halfBs,
        isDarkMode
    )//down side
    // Starts half a block below the top-left corner and steps downward through
    // numVerticalHalfTiles pieces.
    DrawRepeatedBorderSide(
        borderPainters[3],
        numVerticalHalfTiles,
        Offset(startX.value, startY.value + halfBs.value),
        false,
        halfBs,
        isDarkMode
    ) //left side
    // Uses the same x as the right-hand corners, 340 in the example, so it lines up under the
    // top-right corner.
    DrawRepeatedBorderSide(
        borderPainters[4],
        numVerticalHalfTiles,
        Offset(startX.value + halfBs.value + totalWidth.value, startY.value + halfBs.value),
        false,
        halfBs,
        isDarkMode
    ) //right side
}

/**
 * Draws count copies of one painter in a line, each halfBs apart, starting at startPos.
 */
@Composable
fun DrawRepeatedBorderSide(
    borderPainter: Painter,
    count: Int,
    startPos: Offset,
    isHorizontal: Boolean,
    halfBs: Dp,
    isDarkMode: Boolean
) {
    // repeat draws nothing when count is zero or negative. Example: with a start x of 20, a step
    // of 20 and a count of 16, the horizontal pieces sit at x = 20, 40, …, 320.
    repeat(count) { i ->
        val currentPos = if (isHorizontal) {
            //if horizontal, move throught the x axis
            Offset(startPos.x + i * halfBs.value, startPos.y)
        } else {
            //if vertical, move through the y axis
            Offset(startPos.x, startPos.y + i * halfBs.value)
        }

        TileImage(
            painter = borderPainter,
            size = halfBs,
            position = currentPos,
            isDarkMode = isDarkMode
        )
    }
}

/**
 * Uses the same dark tint as TileImage, but the caller's modifier does the layout here instead of
 * an absolute offset.
 */
@Composable
fun DrawTileInBar(resId: Int, size: Dp, modifier: Modifier = Modifier, isDarkMode: Boolean) {
    val colorFilter = if (isDarkMode) {
        ColorFilter.tint(Color.Black.copy(alpha = 0.4f), BlendMode.SrcAtop)
    } else {
        null
    }

    // requiredSize keeps the image at exactly the given size even when the parent's constraints
    // are smaller or larger.
    Image(
        painter = painterResource(resId),
        contentDescription = null,
        modifier = modifier.requiredSize(size),
        contentScale = ContentScale.FillBounds,
        colorFilter = colorFilter
    )
}


//utility methods
// Helper to map char to Resource ID
fun tileImageRes(imageChar: Char, areSymbolsEnabled: Boolean) : Int{
    // Each letter from a to r has its own drawable, switched to the symbol variant when symbols
    // are enabled. Any other character, uppercase included, falls back to the area drawable.
    return when (imageChar) {
        'a' -> {if(areSymbolsEnabled) R.drawable.symbol_a else R.drawable.a}
        'b' -> {if(areSymbolsEnabled) R.drawable.symbol_b else R.drawable.b}
        'c' -> {if(areSymbolsEnabled) R.drawable.symbol_c else R.drawable.c}
        'd' -> {if(areSymbolsEnabled) R.drawable.symbol_d else R.drawable.d}
        'e' -> {if(areSymbolsEnabled) R.drawable.symbol_e else R.drawable.e}
        'f' -> {if(areSymbolsEnabled) R.drawable.symbol_f else R.drawable.f}
        'g' -> {if(areSymbolsEnabled) R.drawable.symbol_g else R.drawable.g}
        'h' -> {if(areSymbolsEnabled) R.drawable.symbol_h else R.drawable.h}
        'i' -> {if(areSymbolsEnabled) R.drawable.symbol_i else R.drawable.i}
        'j' -> {if(areSymbolsEnabled) R.drawable.symbol_j else R.drawable.j}
        'k' -> {if(areSymbolsEnabled) R.drawable.symbol_k else R.drawable.k}
        'l' -> {if(areSymbolsEnabled) R.drawable.symbol_l else R.drawable.l}
        'm' -> {if(areSymbolsEnabled) R.drawable.symbol_m else R.drawable.m}
        'n' -> {if(areSymbolsEnabled) R.drawable.symbol_n else R.drawable.n}
        'o' -> {if(areSymbolsEnabled) R.drawable.symbol_o else R.drawable.o}
        'p' -> {if(areSymbolsEnabled) R.drawable.symbol_p else R.drawable.p}
        'q' -> {if(areSymbolsEnabled) R.drawable.symbol_q else R.drawable.q}
        'r' -> {if(areSymbolsEnabled) R.drawable.symbol_r else R.drawable.r}
        else -> R.drawable.area // fallback
    }
}

/**
 * Groups the letters in sixes, and each group shares one placeholder. For example, h maps to no_g,
 * so a face-down tile shows its group but not its exact face.
 */
fun altTileImageRes(imageChar: Char): Int {
    return when (imageChar) {
        in 'a'..'f' -> R.drawable.no_a
        in 'g'..'l' -> R.drawable.no_g
        in 'm'..'r' -> R.drawable.no_m
        else -> R.drawable.area // fallback
    }
}
