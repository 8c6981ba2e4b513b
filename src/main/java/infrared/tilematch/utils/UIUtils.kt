package infrared.tilematch.utils

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lays 75% opaque black over whatever is drawn behind, dimming the screen under a menu.
 */
fun Modifier.darkenBackground(): Modifier =
    this.background(Color.Black.copy(alpha = 0.75f)) // 75% darkness

@Composable
fun BaseMenu(title: String, isDarkMode: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // Fills the whole screen so the dimming covers everything and the menu sits centred over it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .darkenBackground(),
        contentAlignment = Alignment.Center
    ) {
        // A dark menu (night mode) gets darker grays and a dark border; otherwise lighter grays and a
        // light border.
        val backgroundBrush = if (isDarkMode) {
            Brush.verticalGradient(
                colors = listOf(
                    Color(0xFF2C2C2E), // Dark gray
                    Color(0xFF1C1C1E)  // Darker gray towards the end
                )
            )
        } else {
            Brush.verticalGradient(
                colors = listOf(
                    Color(0xFF3A3A3A), // Medium gray
                    Color(0xFF2E2E2E)  // Slightly darker gray towards the end
                )
            )
        }

        // Alpha 0x99 is 153 of 255, about 60% opacity.
        val borderColor = if (isDarkMode) Color(0x99333333) else Color(0x99FFFFFF)

        // Surface clips its content to the rounded shape, so the Column's gradient gets the 24.dp
        // corners.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.85f) // Shrink the menu to 85% of the available width
                .wrapContentHeight(), // Adjust height to fit content
            shape = RoundedCornerShape(24.dp),
            color = Color.Transparent, // Keep the background transparent to show the gradient
            border = BorderStroke(2.dp, borderColor) // Add a subtle border
        ) {
            // Background comes before padding, so the gradient also fills the 24.dp padded margin.
            Column(
                modifier = Modifier
                    .background(brush = backgroundBrush) // Apply the background gradient
                    .padding(24.dp), // Add padding inside the menu
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally // Center content horizontally
            ) {
                // Title of the menu
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold, // Make the title bold
                    modifier = Modifier.padding(bottom = 24.dp) // Space between title and content
                )

                // Content of the menu
                content()
            }
        }
    }
}
