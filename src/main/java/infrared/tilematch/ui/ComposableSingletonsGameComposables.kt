package infrared.tilematch.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import infrared.tilematch.R

/**
 * Each slot content is a val in this object, so it is built once and every call site passes the
 * same lambda instance. None of them captures caller state, so a slot that needs changing text or
 * colours needs its own lambda. The three button contents need a RowScope receiver, so they fit
 * only row-based slots such as button content. gameContinuedMessage needs AnimatedVisibilityScope,
 * so it can only run inside AnimatedVisibility content.
 */
internal object ComposableSingletonsGameComposables {

    /**
     * Content for the Help button.
     * This composable represents the button's icon and text arrangement.
     */
    val helpButtonContent : @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Default.HelpOutline,
            contentDescription = "Help",
            modifier = Modifier.size(20.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = stringResource(R.string.game_help_button),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Kids Menu button content on Lose Dialog
     */
    val loseDialogKidsMenuButtonContent : @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = R.string.game_losedialog_kids_menu_button),
            color = Color.White
        )
    }
    /**
     * Kids Menu button content on Won Dialog
     */
    val wonDialogKidsMenuButtonContent : @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = R.string.game_wondialog_kids_menu_button),
            color = Color.White
        )
    }
    /**
     * Game continued message
     */
    val gameContinuedMessage : @Composable (AnimatedVisibilityScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.game_gamecontinued_message),
            color = Color.White,
            modifier = Modifier
                .background(
                    color = Color.Black.copy(alpha = 0.6f),
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(horizontal = 16.dp, vertical = 8.dp),
            fontWeight = FontWeight.Bold
        )
    }

}
