/*
 * Runs one game round on screen. GameScreen loads the level in an effect keyed by a trigger
 * counter: it either generates a random board and encodes it, or decodes a saved string, then
 * builds a GameState from the tiles. GameScreenContent draws that state: the board, its frame,
 * flying tiles and the match bar. It also handles back presses, power-ups, the end of the game,
 * sharing and the first-run tutorial. Restart and new-level callbacks first clear
 * SharedPreferences keys, then change the level strings and bump the trigger, which reruns loading
 * and rebuilds the GameState.
 */
package infrared.tilematch.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import infrared.tilematch.R
import infrared.tilematch.constants.GameConstants
import infrared.tilematch.data.DecodedMap
import infrared.tilematch.data.GameState
import infrared.tilematch.data.Tile
import infrared.tilematch.gamelogic.decodeStringToGameState
import infrared.tilematch.gamelogic.encodeGameStateToString
import infrared.tilematch.gamelogic.extractLayoutFromMapString
import infrared.tilematch.gamelogic.generateRandomTileMap
import infrared.tilematch.managers.SoundManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows the game screen: loads or generates the level, then shows the board.
 * @param difficulty Difficulty level; also selects the board size of a new level.
 * @param savedMap Input string for recreating the level if continuing.
 * @param onGameStateCreated Receives the game state once it is created.
 * @param onGoToMenu Go to the main menu from in-game.
 * @param initialShuffleUses Shuffle uses carried over when the level is not the original layout.
 * @param initialRevealUsed Reveal usage carried over when the level is not the original layout.
 */
@Composable
fun GameScreen(
    difficulty: Int,
    savedMap: String?,
    isNight: Boolean,
    useAltTiles: Boolean,
    onGameStateCreated: (GameState) -> Unit,
    onGoToMenu: () -> Unit,
    initialShuffleUses: Int,
    initialRevealUsed: Boolean,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Key of the loading effect below. Each increment reruns it, and the value 0 marks the first
    // load since this screen entered composition.
    var gameTrigger by remember { mutableStateOf(0) }

    // Full map string to decode next; null or blank means a new board is generated. It is
    // saveable, so it survives configuration changes.
    var levelToLoad by rememberSaveable { mutableStateOf(savedMap) }
    // Restart target and the reference for the isResume test. A generated level stores its full
    // encoded string here; a loaded level stores only the layout extracted from it.
    var originalLevelMap by remember { mutableStateOf<String?>(null) }
    var decodedGameData by remember { mutableStateOf<Pair<List<List<Tile?>>, DecodedMap>?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var showContinueMessage by remember { mutableStateOf(false) }
    var isGamePaused by remember { mutableStateOf(false) }
    // True only when a saved map was passed and the level is not a custom one (-1). It is keyed on
    // savedMap alone.
    val isContinuing = remember(savedMap) { savedMap != null && difficulty != -1 }

    var gameState by remember { mutableStateOf<GameState?>(null) }

    LaunchedEffect(gameTrigger) {
        // Clearing decodedGameData along with isLoading makes the content branch leave
        // composition, so the GameState remembered there is discarded and rebuilt after this load.
        isLoading = true
        decodedGameData = null
        // Keeps the loading screen up for at least 300 ms on every load, including restarts.
        delay(300)

        // The continue message is raised only on the first load, never after a restart or new
        // level.
        if (gameTrigger == 0 && isContinuing) {
            showContinueMessage = true
        }

        val tiles: List<List<Tile?>>
        val decodedMap: DecodedMap

        if (levelToLoad.isNullOrBlank()) { // Tạo level mới
            // Grid side per difficulty; any other value, including -1, gives 15. For example,
            // difficulty 2 gives an 11 by 11 board.
            val size = when (difficulty) { 0 -> 7; 1 -> 9; 2 -> 11; 3 -> 13; else -> 15 }
            tiles = generateRandomTileMap(size, size, difficulty)
            // A fresh level is encoded with an empty match area and a capacity of 7, matching the
            // seven base slots drawn in the bar.
            val newMapString = encodeGameStateToString(tiles, emptyList(), 7)
            // Both strings are set to the same value, so the isResume test below is true for a
            // freshly generated level.
            levelToLoad = newMapString; originalLevelMap = newMapString
            decodedMap = DecodedMap(tiles, emptyList(), 7)
        } else { // Tải level từ string
            // The blank check above guarantees the string is non-null here.
            decodedMap = decodeStringToGameState(levelToLoad!!)
            tiles = decodedMap.tiles
            // The original layout is set only once per string chain. A restart reloads it without
            // replacing it.
            if (originalLevelMap == null) { originalLevelMap = extractLayoutFromMapString(levelToLoad!!) }
        }
        // The data is published before isLoading turns false, so the screen never sees
        // loaded-but-empty data.
        decodedGameData = Pair(tiles, decodedMap)
        isLoading = false
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        BackgroundImage(isNight)

        // Local copy so the null check smart-casts; the delegated state property cannot be
        // smart-cast.
        val currentData = decodedGameData
        if (isLoading || currentData == null) {
            LoadingScreen(difficulty, isContinuing)
        } else {
            val (tiles, decodedMap) = currentData
            val gameHeight = tiles.size
            // Width comes from the first row. An empty grid, or empty rows, falls back to the
            // loading screen.
            val gameWidth = tiles.firstOrNull()?.size ?: 0
            if (gameWidth > 0 && gameHeight > 0) {
                val gameLayout = rememberGameLayout(gameWidth, gameHeight)

                // Remembered with no keys, so a new GameState is built only when this branch
                // re-enters composition, which happens after every reload.
                val createdState = remember {
                    // True when the played string equals the stored original, as after generating
                    // or restarting. Power-ups then reset to one shuffle and an unused reveal;
                    // otherwise the carried-over values apply.
                    val isResume = levelToLoad == originalLevelMap
                    GameState(
                        difficulty = difficulty,
                        tiles = tiles,
                        context = context,
                        restoredMatchAreaChars = decodedMap.matchAreaChars,
                        initialMaxMatchAreaSize = decodedMap.maxMatchAreaSize,
                        initialShuffleUses = if (isResume) 1 else initialShuffleUses,
                        initialRevealMapUsed = if (isResume) false else initialRevealUsed
                    )
                }
                // Written during composition so the effect below and GameScreenContent read the
                // current instance.
                gameState = createdState

                // Keyed on the instance, so the callback fires once for each newly built state.
                LaunchedEffect(gameState) {
                    gameState?.let { onGameStateCreated(it) }
                }

                // Keeps the saved map but drops the stored power-up use. Because levelToLoad
                // becomes the original, the reload counts as a resume and gets fresh power-ups.
                val onRestart: () -> Unit = {
                    context.getSharedPreferences(GameConstants.PREFS_NAME, Context.MODE_PRIVATE).edit().remove(
                        GameConstants.shuffleUsesKey(difficulty)).remove(GameConstants.revealMapUsedKey(difficulty)).apply()
                    levelToLoad = originalLevelMap; gameTrigger++
                }
                // Also removes the saved map. The null level makes the loader generate a board,
                // and the null original lets it store the new one.
                val onGenerateNew: () -> Unit = {
                    context.getSharedPreferences(GameConstants.PREFS_NAME, Context.MODE_PRIVATE).edit().remove(
                        GameConstants.mapKey(difficulty)).remove(GameConstants.shuffleUsesKey(difficulty)).remove(
                        GameConstants.revealMapUsedKey(difficulty)).apply()
                    levelToLoad = null; originalLevelMap = null; gameTrigger++
                }
                val onMessageShown = { showContinueMessage = false }

                // The fallback "" is what the share action receives if no level string is held.
                GameScreenContent(
                    difficulty = difficulty,
                    layout = gameLayout,
                    gameState = gameState!!,
                    onRestart = onRestart,
                    onGenerateNew = onGenerateNew,
                    onGoToMenu = onGoToMenu,
                    showContinueMessage = showContinueMessage,
                    onContinueMessageShown = onMessageShown,
                    isGamePaused = isGamePaused,
                    onPauseChanged = { isPaused -> isGamePaused = isPaused },
                    initialMapString = levelToLoad ?: "",
                    isNight = isNight,
                    useAltTiles = useAltTiles
                )
            } else { LoadingScreen(difficulty, false) }
        }
    }
}

/**
 * Game board UI.
 * @param layout Size used for calculation.
 * @param gameState Game state object.
 */
@Composable
fun GameScreenContent(
    difficulty: Int,
    layout: GameLayout,
    gameState: GameState,
    onRestart: () -> Unit,
    onGenerateNew: () -> Unit,
    onGoToMenu: () -> Unit,
    showContinueMessage: Boolean,
    onContinueMessageShown: () -> Unit,
    isGamePaused: Boolean,
    onPauseChanged: (Boolean) -> Unit,
    initialMapString: String,
    isNight: Boolean,
    useAltTiles: Boolean
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    var showPowerUpMenu by remember { mutableStateOf(false) }
    // True while any overlay is up. It disables back-to-pause and the help button, and draws the
    // covering box below.
    val showAnyMenu = isGamePaused || gameState.isGameWon || gameState.isGameOver || showPowerUpMenu

    val plusOneSlotAvailable = !gameState.hasUsedPlusOneSlot
    val shuffleAvailable = gameState.shuffleUsesRemaining > 0
    val revealMapAvailable = !gameState.hasUsedRevealMap
    // Nút chỉ hiện ra nếu không phải Easy VÀ còn ít nhất 1 phép thuật chưa dùng
    val showPowerUpButton = difficulty != 0 &&
            (!gameState.hasUsedPlusOneSlot || shuffleAvailable || !gameState.hasUsedRevealMap)

    val slotAlpha = remember { Animatable(1f) }
    // Starts from the current flag, so a state restored with the slot already used does not blink
    // again.
    var hasAnimated8thSlot by remember { mutableStateOf(gameState.hasUsedPlusOneSlot) }
    // Blinks the eighth slot three times: 250 ms down to 30% alpha and 250 ms back, about 1.5 s in
    // total.
    LaunchedEffect(gameState.hasUsedPlusOneSlot) {
        if (gameState.hasUsedPlusOneSlot && !hasAnimated8thSlot) {
            hasAnimated8thSlot = true
            repeat(3) {
                slotAlpha.animateTo(0.3f, animationSpec = tween(250))
                slotAlpha.animateTo(1f, animationSpec = tween(250))
            }
        }
    }

    // Set once the game ends and never cleared here. It resets only when a reload recreates this
    // composable.
    var showEndGameMenu by remember { mutableStateOf(false) }
    val isInputBlocked = remember { mutableStateOf(false) }

    // A unified LaunchedEffect to handle end-game logic.
    // It runs when the game is over or won, a custom level (-1) included.
    LaunchedEffect(gameState.isGameOver, gameState.isGameWon) {
        if (gameState.isGameOver || gameState.isGameWon) {
            // Taps are swallowed by the overlay near the end of the layout from the end of the
            // game until 500 ms after the preference keys are cleared.
            isInputBlocked.value = true
            if (gameState.isGameWon) {
                SoundManager.playWinSound(context)
            } else {
                SoundManager.playLoseSound(context)
            }
            showEndGameMenu = true
            // Drops the saved map and both power-up keys for this difficulty once the round is
            // decided.
            context.getSharedPreferences(GameConstants.PREFS_NAME, Context.MODE_PRIVATE).edit().remove(
                GameConstants.mapKey(gameState.difficulty)
            ).remove(GameConstants.shuffleUsesKey(gameState.difficulty)).remove(
                GameConstants.revealMapUsedKey(gameState.difficulty)
            ).apply()
            delay(500)
            isInputBlocked.value = false
        }
    }

    // Compose gives back presses to the most recently registered enabled handler. So with several
    // of these enabled, the later one wins: when paused at game end, back goes to the menu.
    BackHandler(enabled = !showAnyMenu) { onPauseChanged(true) }
    BackHandler(enabled = showPowerUpMenu) { showPowerUpMenu = false }
    BackHandler(enabled = isGamePaused) { onPauseChanged(false) }
    BackHandler(enabled = gameState.isGameWon || gameState.isGameOver) { onGoToMenu() }

    // Closes the menu right after the action returns. For launched shuffle or reveal, that happens
    // before their coroutine finishes.
    val applyPowerUpAndCloseMenu: (() -> Unit) -> Unit = { action ->
        action()
        showPowerUpMenu = false
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The eight frame painters are built on each recomposition and handed to the border
        // drawing.
        val frameImages = listOf(
            R.drawable.frame_a, R.drawable.frame_b, R.drawable.frame_c, R.drawable.frame_d,
            R.drawable.frame_e, R.drawable.frame_f, R.drawable.frame_g, R.drawable.frame_h
        ).map { painterResource(id = it) }

        DrawGameTiles(layout, gameState, useAltTiles, isNight, coroutineScope)
        DrawBorderAroundGameGrid(layout, frameImages, isNight)
        // Flying tiles are drawn over the board and frame, at their animated offset read as dp.
        gameState.flyingTiles.forEach { tile ->
            Image(
                painter = painterResource(tileImageRes(tile.imageChar, useAltTiles)),
                contentDescription = null,
                modifier = Modifier
                    .absoluteOffset(x = tile.animOffset.value.x.dp, y = tile.animOffset.value.y.dp)
                    .size(layout.blockSize)
            )
        }

        Column(
            modifier = Modifier.fillMaxWidth().padding(top = layout.startY + (layout.blockSize * layout.gameHeightBlocks)).wrapContentHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(layout.blockSize / 2f))
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 1. Vẽ 7 slot cơ bản (dấu chấm)
                repeat(7) {
                    DrawTileInBar(R.drawable.area, layout.blockSize, isDarkMode = isNight)
                }

                // 2. Vẽ slot "+1" nếu đã được mở khóa
                if (gameState.maxMatchAreaSize > 7) {
                    DrawTileInBar(
                        resId = R.drawable.area,
                        size = layout.blockSize,
                        modifier = Modifier.alpha(slotAlpha.value),
                        isDarkMode = isNight
                    )
                }
            }
        }
        val matchAreaContentWidth = layout.blockSize * gameState.maxMatchAreaSize
        // Centres a row of maxMatchAreaSize blocks on the screen. For example, a 400 dp screen
        // with 40 dp blocks and 7 slots leaves (400 - 280) / 2 = 60 dp per side.
        val sideMargin = (LocalConfiguration.current.screenWidthDp.dp - matchAreaContentWidth) / 2f
        // Matches the bar's top plus its half-block spacer, so the tiles sit on the slot
        // backgrounds drawn by the column above.
        val yPosition = layout.startY + (layout.blockSize * layout.gameHeightBlocks) + (layout.blockSize / 2f)

        // Group tiles by image, ordered by the first appearance in the match area
        val groupedAndOrderedMatchArea = gameState.matchArea.groupBy { it.imageChar }.entries.sortedWith(
            compareBy { entry ->
                gameState.matchArea.indexOfFirst { it.imageChar == entry.key }
            }
        )

        // Drawn after the slot column in the same Box, so the tiles lie on top of the slots.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = sideMargin, top = yPosition),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            groupedAndOrderedMatchArea.forEach { (_, tiles) ->
                tiles.forEach { tile ->
                    DrawTileInBar(tileImageRes(tile.imageChar, useAltTiles), layout.blockSize, isDarkMode = isNight)
                }
            }
        }

        // Covers the board while any menu is shown.
        if (showAnyMenu) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(enabled = false, onClick = {})
            )
        }

        // The countdown overlay is shown only while the revealed map is active.
        if (gameState.isMapRevealed) {
            RevealCountdownOverlay(gameState.revealTimeRemaining)
        }
        TopMenuBar(onHelpClicked = { showPowerUpMenu = true }, isHelpEnabled = !showAnyMenu, showHelpButton = showPowerUpButton, isDarkMode = isNight, modifier = Modifier.align(Alignment.TopEnd))
        ContinueGameMessage(visible = showContinueMessage, onDismiss = onContinueMessageShown)

        // Shares only the layout part of the level string, as plain text through the system
        // chooser.
        val sendLayoutIntent = {
            val layoutToShare = extractLayoutFromMapString(initialMapString)
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, layoutToShare)
                type = "text/plain"
            }
            context.startActivity(Intent.createChooser(sendIntent, null))
        }

        // Display appropriate menu based on game state.
        AnimatedVisibility(
            visible = isGamePaused || showEndGameMenu,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // The pause menu wins over the end menus. The end menus hide their new-level button
            // for custom levels (-1), and difficulty 0 switches them to kids mode.
            when {
                isGamePaused -> StyledPauseMenu(
                    onContinue = { onPauseChanged(false) },
                    onExit = onGoToMenu,
                    onShare = { sendLayoutIntent() },
                    isDarkMode = isNight
                )
                gameState.isGameWon -> StyledGameWonMenu(
                    onGoToMenu = onGoToMenu,
                    onGenerateNew = onGenerateNew,
                    onShare = { sendLayoutIntent() },
                    showNewButton = difficulty != -1,
                    isKidsMode = difficulty == 0,
                    isDarkMode = isNight
                )
                gameState.isGameOver -> StyledGameOverMenu(
                    onRestart = onRestart,
                    onGenerateNew = onGenerateNew,
                    onGoToMenu = onGoToMenu,
                    showNewButton = difficulty != -1,
                    isKidsMode = difficulty == 0,
                    isDarkMode = isNight
                )
            }
        }

        AnimatedVisibility(visible = showPowerUpMenu, enter = fadeIn(), exit = fadeOut()) {
            // Each option is shown only while its power-up remains. Shuffle and reveal run in the
            // screen's coroutine scope.
            HelpMenu(
                onClose = { showPowerUpMenu = false },
                onPlusOneSlotClicked = { applyPowerUpAndCloseMenu { gameState.grantPlusOneSlotReward() } },
                isPlusOneVisible = plusOneSlotAvailable,
                onShuffleClicked = { applyPowerUpAndCloseMenu { coroutineScope.launch { runShuffleAction(gameState) } } },
                isShuffleVisible = shuffleAvailable,
                onRevealMapClicked = { applyPowerUpAndCloseMenu { coroutineScope.launch { runRevealAction(gameState) } } },
                isRevealVisible = revealMapAvailable,
                isDarkMode = isNight
            )
        }

        // Use the isInputBlocked state to block input to all layers underneath.
        if (isInputBlocked.value) {
            // A clickable with no indication catches every tap without showing a ripple, so
            // nothing beneath it reacts.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(enabled = true, indication = null, interactionSource = remember { MutableInteractionSource() }) { }
            )
        }

        // Display a popup to explain the game when the game is started for the first time.
        var showTutorialDialog by rememberSaveable { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            // Shown only on difficulty 1. The first-launch flag is cleared as soon as the dialog
            // opens, so it appears once per install even if the dialog is not closed.
            if (difficulty == 1) {
                val prefs = context.getSharedPreferences(GameConstants.PREFS_NAME, Context.MODE_PRIVATE)
                if (prefs.getBoolean(GameConstants.PREFS_FIRST_TIME_LAUNCH, true)) {
                    showTutorialDialog = true
                    prefs.edit().putBoolean(GameConstants.PREFS_FIRST_TIME_LAUNCH, false).apply()
                }
            }
        }
        if (showTutorialDialog) {
            TutorialDialog(
                onDismiss = { showTutorialDialog = false },
                isNight = isNight
            )
        }
    }
}

/**
 * Tutorial popup coloured for day or night. The dismiss request is ignored, so only the confirm
 * button closes it.
 */
@Composable
fun TutorialDialog(
    onDismiss: () -> Unit,
    isNight: Boolean
) {
    val dialogBackgroundColor = if (isNight) Color.DarkGray else Color.White
    val dialogTitleColor = if (isNight) Color.White else Color.Black
    val dialogTextColor = if (isNight) Color.White else Color.Black

    AlertDialog(
        onDismissRequest = { /* Don't allow dismissing with click outside. */ },
        confirmButton = {
            Button(onClick = onDismiss, content = ComposableSingletonsGameScreen.tutorialCloseButtonContent)
        },
        title = ComposableSingletonsGameScreen.tutorialTitle,
        text = ComposableSingletonsGameScreen.tutorialContent,
        containerColor = dialogBackgroundColor,
        titleContentColor = dialogTitleColor,
        textContentColor = dialogTextColor,
    )
}

/**
 * Stacks the title, an optional row of 16 dp images, an optional subtitle and bold sub-points, in
 * that order. Null parts are skipped.
 */
@Composable
fun TutorialSection(
    titleRes: Int,
    subtitleRes: Int? = null,
    imageIds: List<Int>? = null,
    subPointIds: List<Int>? = null,
) {
    Text(stringResource(id = titleRes))

    if (imageIds != null) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            imageIds.forEach { resId ->
                Image(
                    painter = painterResource(id = resId),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    }

    if (subtitleRes != null) {
        Text(stringResource(id = subtitleRes))
    }

    if (subPointIds != null) {
        subPointIds.forEach { resId ->
            Text(stringResource(id = resId), fontWeight = FontWeight.Bold)
        }
    }
}

/** The help menu's shuffle, launched in the screen's scope. */
private suspend fun runShuffleAction(gameState: GameState) = gameState.shuffleWithAnimation()

/** The help menu's reveal, launched in the screen's scope; it suspends through the 10 s countdown. */
private suspend fun runRevealAction(gameState: GameState) = gameState.revealMapTemporarily()
