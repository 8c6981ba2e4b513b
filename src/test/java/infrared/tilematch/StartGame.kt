/*
 * Resolves the package's launch intent, starts that activity, waits for Compose to settle, then
 * walks each root's semantics tree depth-first and prints every text it finds.
 */
package infrared.tilematch

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The README's start, not a test: launches the manifest's launcher activity under Robolectric,
 * as Android would, and prints the texts and buttons that its screen shows.
 */
@RunWith(AndroidJUnit4::class)
class StartGame {
    /**
     * The empty rule starts no activity itself; it only finds the Compose content of the activity
     * that start launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Throws if the manifest declares no launcher activity.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        println("Launching ${launcher.component?.className}")
        // The intent's component decides which activity starts, and use closes the scenario once
        // printing ends.
        ActivityScenario.launch<MenuActivity>(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).use {
            compose.waitForIdle()
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printNode(it) }
        }
    }

    private fun printNode(node: SemanticsNode) {
        // Text holds a list of strings, so a node with several parts prints them on one line.
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        if (text != null) {
            // Any role counts as a button, so a node with another role also gets brackets.
            val isButton = node.config.getOrNull(SemanticsProperties.Role) != null
            println(if (isButton) "[ $text ]" else text)
        }
        // Parents print before their children, so lines follow the tree's pre-order.
        node.children.forEach { printNode(it) }
    }
}
