/*
 * Holds the tutorial dialog's title, body and close-button content as object vals that keep no
 * caller state, so editing the tutorial means editing this object and its string and drawable
 * resources. The body stacks TutorialSection calls in a vertically scrollable Column, passing each
 * a string resource id and, for some, a list of drawable ids or sub-point string ids. Display
 * order is fixed here and differs from the resource numbering: point1, point3, point2, point6,
 * point7, point4, point5.
 */
package infrared.tilematch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import infrared.tilematch.R

/**
 * Dialog contents kept as single shared instances; the close button's content takes a RowScope
 * receiver for a button slot, the title and the text take none.
 */
internal object ComposableSingletonsGameScreen {

    /**
     * Content for the tutorial's close dialog button
     */
    val tutorialCloseButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.game_tutorialdialog_close_button))
    }

    /**
     * Content for the tutorial's dialog title
     */
    val tutorialTitle: @Composable (() -> Unit) = {
        Text(text = stringResource(id = R.string.game_tutorialdialog_title))
    }


    /**
     * Content for the tutorial's dialog content
     */
    val tutorialContent: @Composable (() -> Unit) = {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // One drawable id is repeated three times; the list length sets how many ids
            // TutorialSection receives.
            TutorialSection(
                R.string.game_tutorialdialog_point1,
                imageIds = listOf(
                    R.drawable.a,
                    R.drawable.a,
                    R.drawable.a
                )
            )
            // No spacer or divider comes before point3, so it stays grouped with point1.
            TutorialSection(R.string.game_tutorialdialog_point3)
            // Each 16 dp spacer sits above a divider, and that pair marks the start of the next
            // group.
            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider()
            // Seven copies of one drawable id are passed here, against three for point1.
            TutorialSection(
                R.string.game_tutorialdialog_point2,
                imageIds = listOf(
                    R.drawable.area,
                    R.drawable.area,
                    R.drawable.area,
                    R.drawable.area,
                    R.drawable.area,
                    R.drawable.area,
                    R.drawable.area
                )
            )
            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider()
            TutorialSection(
                R.string.game_tutorialdialog_point6,
                imageIds = listOf(R.drawable.tile_grey)
            )
            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider()
            TutorialSection(
                R.string.game_tutorialdialog_point7,
                imageIds = listOf(R.drawable.no_a)
            )
            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider()
            // This section passes subPointIds instead of imageIds, with sub-points a, b and c in
            // that order.
            TutorialSection(
                R.string.game_tutorialdialog_point4,
                subPointIds = listOf(
                    R.string.game_tutorialdialog_point4a,
                    R.string.game_tutorialdialog_point4b,
                    R.string.game_tutorialdialog_point4c
                )
            )
            // A spacer with no divider keeps point5 grouped with point4 at the end.
            Spacer(modifier = Modifier.height(16.dp))
            TutorialSection(R.string.game_tutorialdialog_point5)
        }
    }
}
