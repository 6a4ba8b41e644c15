/*
 * Drives MainActivity through Compose under Robolectric: Google sign-in answered by
 * ShadowCredentialManager, the new wallet's balance, the session kept across recreate, sign-out
 * through the confirmation dialog, and the error and retry when the device has no account. The
 * rule order starts the server before anything reads its address, binds the music service before
 * the activity starts, and only then launches the activity.
 */
package com.renbebex.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.renbebex.testing.GameServerStub
import com.renbebex.testing.MusicServiceHost
import com.renbebex.testing.ShadowCredentialManager
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCredentialManager::class])
class AppStartTest {
    @get:Rule(order = 0)
    val server = GameServerStub

    @get:Rule(order = 1)
    val musicService = MusicServiceHost()

    @get:Rule(order = 2)
    val composeRule = createAndroidComposeRule<MainActivity>()

    @After
    fun removeDeviceAccount() {
        // The second test needs no device account, so the property set by the first is cleared
        // after each test.
        System.clearProperty(ShadowCredentialManager.PROPERTY)
    }

    /**
     * Waits up to 60 seconds for at least one node with the text, since server and sign-in replies
     * arrive asynchronously.
     */
    private fun waitForText(text: String, substring: Boolean = false) = composeRule.waitUntil(60_000) {
        composeRule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tapGoogleSignIn() {
        composeRule.onNodeWithText("Nhận quà").performClick()
        composeRule.onNodeWithText("ĐĂNG NHẬP", substring = true).performClick()
        composeRule.onNodeWithText("Tiếp tục với Google").performClick()
    }

    @Test
    fun signInReachesHomeKeepsTheSessionAndSignsOutThroughTheDialog() {
        // nanoTime makes the email new each run, so subjectFor gives a new subject and a wallet
        // that has not been used yet.
        System.setProperty(ShadowCredentialManager.PROPERTY, "Lan Nguyen <lan.${System.nanoTime()}@example.com>")
        tapGoogleSignIn()
        waitForText("Lan Nguyen")
        // A new account's wallet starts with 1 000 coins.
        waitForText("1000 Coin")

        // A restarted activity finds the session in its check at start and opens HOME again.
        composeRule.activityRule.scenario.recreate()
        waitForText("Lan Nguyen")

        // The button may lie below the visible area, so it is scrolled into view before the tap.
        composeRule.onNodeWithText("ĐĂNG XUẤT").performScrollTo().performClick()
        composeRule.onNodeWithText("Xác nhận đăng xuất").assertExists()
        composeRule.onNodeWithText("XÁC NHẬN").performClick()
        waitForText("Nhận quà")
        composeRule.onNodeWithText("Nhận quà").performClick()
        composeRule.onNodeWithText("ĐĂNG NHẬP", substring = true).assertExists()
        // After sign-out, the login screen is back and the account's name is gone.
        composeRule.onNodeWithText("Lan Nguyen").assertDoesNotExist()
    }

    @Test
    fun withoutAnAccountOnTheDeviceLoginShowsTheErrorAndItsRetry() {
        // With no account property set, the shadow answers TYPE_NO_CREDENTIAL.
        tapGoogleSignIn()
        waitForText("Đăng nhập chưa hoàn tất")
        composeRule.onNodeWithText("không tìm thấy credential", substring = true).assertExists()
        composeRule.onNodeWithText("THỬ LẠI").performScrollTo().performClick()
        // The retry runs the session check, which clears the error and stays on LOGIN.
        composeRule.waitUntil(60_000) {
            composeRule.onAllNodesWithText("Đăng nhập chưa hoàn tất").fetchSemanticsNodes().isEmpty()
        }
        composeRule.onNodeWithText("TRẠNG THÁI").assertExists()
    }
}
