/*
 * Launches MainActivity under Robolectric and, when a device account is configured, walks through
 * Google sign-in from the reward prompt. It then draws every window into one bitmap and writes it
 * as a PNG. Rule order makes the server stub wrap the music service, and both wrap the activity,
 * so both are up before the app starts. The capture runs whether or not sign-in happened.
 */
package com.renbebex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.renbebex.testing.GameServerStub
import com.renbebex.testing.MusicServiceHost
import com.renbebex.testing.ShadowCredentialManager
import com.renbebex.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host (README): runs MainActivity under Robolectric against the stand-ins,
 * signs in the device's Google account when renbebex.googleAccount names one, and saves the
 * screen that the app reaches, dialogs included, as target/renbebex-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCredentialManager::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Order 0 makes this the outermost rule, so it is set up first and torn down last.
     */
    @get:Rule(order = 0)
    val server = GameServerStub

    @get:Rule(order = 1)
    val musicService = MusicServiceHost()

    @get:Rule(order = 2)
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        composeRule.waitForIdle()
        // The system property is what supplies the device account. Without it, the app is captured
        // as it first appears.
        if (System.getProperty(ShadowCredentialManager.PROPERTY) != null) {
            composeRule.onNodeWithText("Nhận quà").performClick()
            composeRule.onNodeWithText("ĐĂNG NHẬP", substring = true).performClick()
            composeRule.onNodeWithText("Tiếp tục với Google").performClick()
            // Any text containing " Coin" within 30 seconds shows that sign-in reached a screen
            // with a balance.
            composeRule.waitUntil(30_000) {
                composeRule.onAllNodesWithText(" Coin", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            // The balance arrives from the wallet after HOME shows.
            runCatching {
                // If the balance stays at 0 for 10 seconds, the timeout is swallowed by
                // runCatching, and the capture still happens.
                composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("0 Coin").fetchSemanticsNodes().isEmpty() }
            }
        }
        composeRule.waitForIdle()
        // Every root view is drawn, so dialogs living in their own windows are included. The first
        // window's size sets the bitmap size.
        val windows = WindowManagerGlobal.getInstance().windowViews
        val screen = Bitmap.createBitmap(windows.first().width, windows.first().height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screen)
        for (window in windows) {
            // Each window is shifted to its on-screen position. Save and restore keep one window's
            // offset from adding to the next.
            val position = IntArray(2).also(window::getLocationOnScreen)
            canvas.save()
            canvas.translate(position[0].toFloat(), position[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        // PNG is lossless, so the quality value of 100 has no effect. The relative path resolves
        // against the test's working directory.
        File("target/renbebex-start.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
