/*
 * Draws the main menu and the four sub-menus it opens, keeping which one is open in a single state
 * value so that only one shows at a time. Back or a close button sets that value to null, which
 * brings back the main buttons. Choosing an unlocked difficulty, or a map code that passes the
 * size check, closes the sub-menu and launches GameActivity with "difficulty" and "mapString"
 * extras, where -1 marks a custom level. The colours follow the isNightModeEnabled parameter, not
 * local state, so a night-mode switch has to go back through the caller's callback to take effect.
 * Settings are written straight through SettingsManager, and a progress reset is only run after a
 * confirmation dialog.
 */
package infrared.tilematch.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import infrared.tilematch.GameActivity
import infrared.tilematch.R
import infrared.tilematch.enums.ButtonType
import infrared.tilematch.gamelogic.decodeStringToGameState
import infrared.tilematch.managers.ProgressManager
import infrared.tilematch.managers.SettingsManager
import infrared.tilematch.utils.BaseMenu

/** The menus that open over the main menu; back closes the open one. */
private enum class MenuPage { Difficulty, LoadLevel, Settings, About }

/**
 * The main menu: the title (a tap calls [onTitleTap]) and the Play, Load level, Settings and
 * About buttons, each opening its own menu.
 */
@Composable
fun MenuScreen(onTitleTap: () -> Unit, isNightModeEnabled: Boolean) {
    val context = LocalContext.current
    // Saved rather than just remembered, so a configuration change keeps the same sub-menu open.
    // Null shows the main buttons.
    var openPage by rememberSaveable { mutableStateOf<MenuPage?>(null) }
    val closePage = { openPage = null }

    // Back is intercepted only while a sub-menu is open. On the main buttons it is disabled, so
    // back falls through to the activity's own handling.
    BackHandler(enabled = openPage != null) { closePage() }

    when (openPage) {
        null -> Column(
            modifier = Modifier.fillMaxWidth(0.7f),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The title's tap and the settings menu's night-mode change share the onTitleTap
            // callback, so both make the caller refresh the night mode it passes in.
            Text(
                text = stringResource(R.string.app_name),
                color = if (isNightModeEnabled) Color.White else Color.Black,
                fontSize = 48.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 32.dp).clickable { onTitleTap() }
            )
            // Each pair ties a label to the page its button opens. A tap sets openPage, and the
            // next composition draws that page in the branches below.
            listOf(
                R.string.menu_play_button to MenuPage.Difficulty,
                R.string.menu_load_button to MenuPage.LoadLevel,
                R.string.menu_settings_button to MenuPage.Settings,
                R.string.menu_about_button to MenuPage.About
            ).forEach { (textRes, page) ->
                StyledGameButton(
                    text = stringResource(textRes),
                    onClick = { openPage = page },
                    modifier = Modifier.fillMaxWidth(),
                    isDarkMode = isNightModeEnabled
                )
            }
        }
        // The page is closed before the game starts, so coming back from GameActivity shows the
        // main buttons rather than the chooser.
        MenuPage.Difficulty -> DifficultyMenu(isNightModeEnabled) { difficulty ->
            closePage()
            startGame(context, difficulty, null)
        }
        MenuPage.LoadLevel -> LoadLevelMenu(isNightModeEnabled, onClose = closePage) { mapString ->
            closePage()
            // Difficulty -1 makes GameActivity play the code itself. The difficulty path passes
            // null for mapString instead.
            startGame(context, -1, mapString)
        }
        MenuPage.Settings -> SettingsMenu(isNightModeEnabled, onNightModeChanged = onTitleTap, onClose = closePage)
        MenuPage.About -> AboutMenu(isNightModeEnabled, onClose = closePage)
    }
}

/** Starts a game; a difficulty of -1 plays the given map code as a custom level. */
private fun startGame(context: Context, difficulty: Int, mapString: String?) {
    // Both extras are always put, so GameActivity can read them the same way for both kinds of
    // game.
    context.startActivity(
        Intent(context, GameActivity::class.java)
            .putExtra("difficulty", difficulty)
            .putExtra("mapString", mapString)
    )
}

/**
 * Draws one button per difficulty, and the list index is the difficulty number (0 Kids to 4
 * Insane) handed to ProgressManager and onDifficultyChosen, so the labels' order must match those
 * numbers. A locked button is disabled, so onDifficultyChosen only ever gets unlocked numbers.
 * Below each button is its win count, or the unlock requirement while it is locked.
 */
@Composable
private fun DifficultyMenu(isNightModeEnabled: Boolean, onDifficultyChosen: (Int) -> Unit) {
    val context = LocalContext.current
    val labels = listOf(
        R.string.menu_kids_button, R.string.menu_easy_button, R.string.menu_normal_button,
        R.string.menu_hard_button, R.string.menu_insane_button
    )
    BaseMenu(title = stringResource(R.string.menu_difficulty_title), isDarkMode = isNightModeEnabled) {
        // The weight(1f, fill = false) lets the list shrink inside BaseMenu and scroll when the
        // five entries outgrow the screen, without stretching it when they fit.
        Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
        labels.forEachIndexed { difficulty, labelRes ->
            val isUnlocked = ProgressManager.isDifficultyUnlocked(context, difficulty)
            StyledGameButton(
                text = stringResource(labelRes),
                onClick = { onDifficultyChosen(difficulty) },
                modifier = Modifier.fillMaxWidth(),
                isEnabled = isUnlocked,
                isDarkMode = isNightModeEnabled
            )
            // Only Kids (index 0) gets the extra description line.
            if (difficulty == 0) {
                Text(stringResource(R.string.menu_kids_button_description), color = Color.LightGray, fontSize = 12.sp)
            }
            Text(
                text = if (isUnlocked) {
                    // For example, with 15 Easy wins this reads "Wins: 15".
                    stringResource(R.string.menu_buttonlevels_wins_text, ProgressManager.getWins(context, difficulty))
                } else {
                    // For example, Hard shows "Win 30 Normal games to unlock" while it is locked.
                    ProgressManager.getUnlockRequirementText(difficulty)
                },
                color = Color.LightGray,
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }
        }
    }
}

/**
 * A code is loaded only when it decodes to a board the game can lay out: full rows of at least 7
 * columns, the bar's width; otherwise the invalid-code text shows.
 */
@Composable
private fun LoadLevelMenu(isNightModeEnabled: Boolean, onClose: () -> Unit, onLoad: (String) -> Unit) {
    var mapCode by remember { mutableStateOf("") }
    // Any edit clears the flag, so the error text only ever refers to the code the user last
    // tried.
    var isInvalid by remember { mutableStateOf(false) }
    BaseMenu(title = stringResource(R.string.menu_loadlevel_title), isDarkMode = isNightModeEnabled) {
        Text(stringResource(R.string.menu_loadlevel_description), color = Color.LightGray)
        OutlinedTextField(
            value = mapCode,
            onValueChange = { mapCode = it; isInvalid = false },
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White)
        )
        if (isInvalid) {
            Text(stringResource(R.string.menu_loadlevel_invalid_code), color = Color(0xFFF44336), modifier = Modifier.padding(bottom = 16.dp))
        }
        // The code is decoded and then checked for at least one row, a first row of 7 or more and
        // equal row widths. A code that cannot be decoded gives no rows and is refused. For
        // example, "7|abcdefg||7" loads as one row of 7, while "3|abcabc||7" is refused because
        // its rows are 3 wide.
        StyledGameButton(
            text = stringResource(R.string.menu_loadlevel_load_button),
            onClick = {
                val rows = decodeStringToGameState(mapCode).tiles
                if (rows.isNotEmpty() && rows[0].size >= 7 && rows.all { it.size == rows[0].size }) onLoad(mapCode) else isInvalid = true
            },
            modifier = Modifier.fillMaxWidth(),
            isDarkMode = isNightModeEnabled
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Cancel goes through onClose, the same path as back.
        StyledGameButton(
            text = stringResource(R.string.menu_loadlevel_cancel_button),
            onClick = onClose,
            modifier = Modifier.fillMaxWidth(),
            isDarkMode = isNightModeEnabled,
            type = ButtonType.Destructive
        )
    }
}

@Composable
private fun SettingsMenu(isNightModeEnabled: Boolean, onNightModeChanged: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    // The sound and symbols switches are seeded once from SettingsManager, then updated right
    // after each write, so they show the saved value without reading it again. Night mode has no
    // local copy; its switch shows the parameter.
    var isSoundEnabled by remember { mutableStateOf(SettingsManager.isSoundEnabled(context)) }
    var isSymbolsModeEnabled by remember { mutableStateOf(SettingsManager.isSymbolsModeEnabled(context)) }
    // Only decides whether the confirmation dialog is drawn; nothing is reset until its confirm
    // button is pressed.
    var showResetDialog by remember { mutableStateOf(false) }

    BaseMenu(title = stringResource(R.string.settings_title), isDarkMode = isNightModeEnabled) {
        SettingSwitch(stringResource(R.string.settings_sound), isSoundEnabled) {
            // The write comes first, so the switch never shows a value that was not saved.
            SettingsManager.setSoundEnabled(context, it)
            isSoundEnabled = it
        }
        // The menu's night mode comes from MenuActivity, which re-reads the setting on this call.
        SettingSwitch(stringResource(R.string.settings_night_mode), isNightModeEnabled) {
            SettingsManager.setNightModeEnabled(context, it)
            onNightModeChanged()
        }
        SettingSwitch(stringResource(R.string.settings_accessibility), isSymbolsModeEnabled) {
            SettingsManager.setSymbolsModeEnabled(context, it)
            isSymbolsModeEnabled = it
        }
        Spacer(modifier = Modifier.height(24.dp))
        StyledGameButton(
            text = stringResource(R.string.settings_reset_button),
            onClick = { showResetDialog = true },
            modifier = Modifier.fillMaxWidth(),
            isDarkMode = isNightModeEnabled,
            type = ButtonType.Destructive
        )
        Spacer(modifier = Modifier.height(16.dp))
        StyledGameButton(
            text = stringResource(R.string.settings_close_button),
            onClick = onClose,
            modifier = Modifier.fillMaxWidth(),
            isDarkMode = isNightModeEnabled
        )
    }

    // Drawn outside BaseMenu as a separate dialog. A dismissal, whether from an outside tap, back
    // or Cancel, only hides it. Confirm calls resetGame, which clears wins and saved games but
    // keeps settings.
    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            title = { Text(stringResource(R.string.settings_alertdialog_title)) },
            text = { Text(stringResource(R.string.settings_alertdialog_text)) },
            confirmButton = {
                TextButton(onClick = {
                    SettingsManager.resetGame(context)
                    showResetDialog = false
                }) { Text(stringResource(R.string.settings_alertdialog_reset)) }
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }) { Text(stringResource(R.string.settings_alertdialog_cancel)) }
            }
        )
    }
}

/** A whole row toggles its switch, so a tap on the label works too. */
@Composable
private fun SettingSwitch(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(text, color = Color.White)
        // A null onCheckedChange makes the Switch display-only. The Row's toggleable is then the
        // single tap target, so one tap changes the value once and the row reads as one Switch.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Shows the fixed texts in a scrolling column weighted with fill = false, so a long text scrolls
 * while the close button stays below it.
 */
@Composable
private fun AboutMenu(isNightModeEnabled: Boolean, onClose: () -> Unit) {
    BaseMenu(title = stringResource(R.string.about_title), isDarkMode = isNightModeEnabled) {
        Column(
            modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(stringResource(R.string.about_descrition), color = Color.White)
            Text(stringResource(R.string.about_tutorial_title), color = Color.White, fontWeight = FontWeight.Bold)
            listOf(
                R.string.about_tutorial_descrition, R.string.about_tutorial_point1, R.string.about_tutorial_point2,
                R.string.about_tutorial_point3, R.string.about_tutorial_point4
            ).forEach { Text(stringResource(it), color = Color.LightGray) }
            Text(stringResource(R.string.about_tutorial_help_title), color = Color.White, fontWeight = FontWeight.Bold)
            listOf(
                R.string.about_tutorial_help_descrition, R.string.about_tutorial_help_point1,
                R.string.about_tutorial_help_point2, R.string.about_tutorial_help_point3
            ).forEach { Text(stringResource(it), color = Color.LightGray) }
            // Credits, author, dedication and the version string close the page in white, like the
            // description.
            listOf(
                R.string.about_credits, R.string.about_author, R.string.about_dedicatory, R.string.app_version
            ).forEach { Text(stringResource(it), color = Color.White) }
        }
        Spacer(modifier = Modifier.height(16.dp))
        StyledGameButton(
            text = stringResource(R.string.about_close_button),
            onClick = onClose,
            modifier = Modifier.fillMaxWidth(),
            isDarkMode = isNightModeEnabled
        )
    }
}
