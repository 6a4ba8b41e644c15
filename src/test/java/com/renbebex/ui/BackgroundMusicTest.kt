/*
 * Runs Robolectric UI tests of background music through MainActivity: the track catalog on the
 * profile screen, the chosen track kept across restarts, playback on the media service's player,
 * and dragging the floating music button. The rules start the GameServerStub, then the
 * MusicServiceHost, then the activity, so both exist before the activity launches. Each test signs
 * in through the shadowed credential manager, whose account comes from a system property set
 * before the test and cleared after it. Tests read and write the app's shared preferences to check
 * or fake what was kept. waitFor pumps the main looper, and can move the clock forward, until a
 * condition holds.
 */
package com.renbebex.ui

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipe
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.renbebex.testing.GameServerStub
import com.renbebex.testing.MusicServiceHost
import com.renbebex.testing.ShadowCredentialManager
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCredentialManager::class])
class BackgroundMusicTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Opens the same preferences file the app uses, so tests can check the keys it stores or plant
     * values before a restart.
     */
    private val preferences get() = app.getSharedPreferences("renbebex_preferences", Context.MODE_PRIVATE)
    @get:Rule(order = 0)
    val server = GameServerStub

    @get:Rule(order = 1)
    val musicService = MusicServiceHost()

    @get:Rule(order = 2)
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * Read again on each access; single() throws unless the service holds exactly one session, so
     * this works only once playback has created that session.
     */
    private val player: Player get() = musicService.service.sessions.single().player

    @Before
    fun addTheDeviceAccount() {
        // The random UUID gives each test a different email address for its Google account.
        System.setProperty(ShadowCredentialManager.PROPERTY, "Người Nghe <${UUID.randomUUID()}@renbebex.test>")
    }

    @After
    fun removeTheDeviceAccount() {
        System.clearProperty(ShadowCredentialManager.PROPERTY)
    }

    /**
     * Waits while the main looper runs what the controller, the session and Firebase post to it
     * (compose's own wait does not); advancing the clock lets the service's player move on.
     */
    private fun waitFor(advanceClock: Boolean = false, condition: () -> Boolean) {
        // Uses a wall-clock deadline of 20 seconds, separate from the Robolectric clock that
        // advanceClock moves.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // Each pass moves the shadow clock 200 ms, so five passes move the player's timers by
            // one second.
            if (advanceClock) ShadowSystemClock.advanceBy(Duration.ofMillis(200))
            // Runs the tasks posted to the main looper, which composeRule.waitForIdle alone does
            // not run.
            shadowOf(Looper.getMainLooper()).idle()
            composeRule.waitForIdle()
            if (condition()) return
            // On timeout the failure message carries the semantics tree, dumped to depth 100.
            check(System.currentTimeMillis() < deadline) { "Timed out: " + composeRule.onRoot().printToString(maxDepth = 100) }
            // The short real sleep gives background threads time to post more work before the next
            // pass.
            Thread.sleep(10)
        }
    }

    /**
     * Returns false when nothing matches, where an assertion would throw.
     */
    private fun shown(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun signInAndOpenProfile() {
        composeRule.onNodeWithText("Nhận quà").performClick()
        composeRule.onNodeWithText("ĐĂNG NHẬP", substring = true).performClick()
        composeRule.onNodeWithText("Tiếp tục với Google").performClick()
        openProfile()
    }

    /**
     * Treats "Khúc khải hoàn" appearing as the sign that the catalog has loaded on the profile
     * screen.
     */
    private fun openProfile() {
        waitFor { shown("HỒ SƠ") }
        composeRule.onNodeWithText("HỒ SƠ").performScrollTo().performClick()
        waitFor { shown("Khúc khải hoàn") }
    }

    private fun chooseTrack(title: String) = composeRule.onNodeWithText(title).performScrollTo().performClick()

    @Test
    fun theCatalogShowsHttpsTracksOnlyAndAFailedRefreshKeepsThem() {
        signInAndOpenProfile()
        listOf("Buổi sáng rộn ràng", "Tập trung", "Khúc khải hoàn").forEach { assertTrue(it, shown(it)) }
        // The entry labelled "(http)" must not appear; only https tracks are listed.
        assertFalse(shown("Bản cũ (http)"))

        // Saves the stub's address so the finally block can restore it for later steps.
        val address = System.getProperty(GameServerStub.PROPERTY)
        try {
            // Points the app at a local port where nothing answers, so the refresh fails.
            System.setProperty(GameServerStub.PROPERTY, "http://127.0.0.1:1")
            composeRule.onNodeWithText("TẢI LẠI DANH SÁCH NHẠC").performScrollTo().performClick()
            waitFor { shown("Không tải được nhạc") }
        } finally {
            System.setProperty(GameServerStub.PROPERTY, address)
        }
        // After the failed refresh, the tracks loaded earlier are still listed.
        assertTrue(shown("Tập trung"))
    }

    @Test
    fun theChosenTrackIsKeptAfterTheAppStartsAgainWhileItStaysInTheCatalog() {
        signInAndOpenProfile()
        chooseTrack("Khúc khải hoàn")
        composeRule.onNodeWithText("Khúc khải hoàn").assertIsSelected()

        // Recreating the activity acts as a restart; the selection must come back from
        // preferences.
        composeRule.activityRule.scenario.recreate()
        openProfile()
        composeRule.onNodeWithText("Khúc khải hoàn").assertIsSelected()
        composeRule.onNodeWithText("Buổi sáng rộn ràng").assertIsNotSelected()

        // A kept track the server no longer lists is not restored.
        preferences.edit().putString("background_music_track_id", "track-removed").commit()
        composeRule.activityRule.scenario.recreate()
        openProfile()
        listOf("Buổi sáng rộn ràng", "Tập trung", "Khúc khải hoàn").forEach {
            composeRule.onNodeWithText(it).assertIsNotSelected()
        }
    }

    @Test
    fun playReachesTheServicesPlayerAndTheStatusFollowsItsCallbacks() {
        signInAndOpenProfile()
        chooseTrack("Tập trung")
        assertTrue(shown("Đang tắt"))

        // The floating button plays: the catalog's tracks, from the chosen one.
        val button = composeRule.onNodeWithContentDescription("Nút nhạc nền")
        button.performClick()
        // The whole catalog of three tracks is queued and set to play.
        waitFor { player.mediaItemCount == 3 && player.playWhenReady }
        assertEquals(
            listOf("track-morning", "track-focus", "track-victory"),
            (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId },
        )
        // The queue keeps catalog order but starts at the chosen track, index 1.
        assertEquals("track-focus", player.currentMediaItem?.mediaId)
        // The default is false, so this passes only if the app stored true.
        assertTrue(preferences.getBoolean("background_music_playing", false))
        waitFor { shown("Đang tải nhạc từ máy chủ...") }
        // The fake host never answers, so the player reports an error; the button tries again.
        waitFor(advanceClock = true) { shown("Không phát được nhạc từ máy chủ") }
        button.performClick()
        waitFor { player.playbackState == Player.STATE_BUFFERING && shown("Đang tải nhạc từ máy chủ...") }

        // Music off pauses the service's player and is kept.
        composeRule.onNodeWithText("Nhạc nền").performScrollTo().performClick()
        waitFor { !player.playWhenReady }
        assertTrue(shown("Đang tắt"))
        // The default is true, so this passes only if the app stored false.
        assertFalse(preferences.getBoolean("background_music_playing", true))

        // The button turns it on again, then pauses it with music left on.
        button.performClick()
        waitFor { player.playWhenReady }
        button.performClick()
        waitFor { !player.playWhenReady }
        // A pause from the button leaves the stored flag true, unlike the "Nhạc nền" switch above.
        assertTrue(preferences.getBoolean("background_music_playing", false))

        // Music left on plays again when the app starts again.
        composeRule.activityRule.scenario.recreate()
        waitFor { player.playWhenReady }
    }

    @Test
    fun theFloatingButtonDraggedStaysInsideTheScreenAndWhereItIsLeft() {
        signInAndOpenProfile()
        val button = composeRule.onNodeWithContentDescription("Nút nhạc nền")
        val screen = composeRule.onRoot().fetchSemanticsNode().boundsInRoot
        // Drags the button's centre to a point of the screen: near a corner, half the button
        // would be past the edge.
        fun dragTo(point: Offset): Rect {
            val start = button.fetchSemanticsNode().boundsInRoot.center
            // Swipes from the button's centre by the offset from start to point, so without
            // clamping the centre would land on point.
            button.performTouchInput { swipe(center, center + (point - start)) }
            return button.fetchSemanticsNode().boundsInRoot
        }

        // A centre at (1, 1) would put half the button off screen; matching the screen's top-left
        // shows the position is clamped.
        assertEquals(screen.topLeft, dragTo(Offset(1f, 1f)).topLeft)
        val corner = dragTo(Offset(screen.right - 1f, screen.bottom - 1f))
        assertEquals(screen.bottomRight, corner.bottomRight)
        // A second drag to the same corner leaves the button exactly where it was.
        assertEquals(corner, dragTo(Offset(screen.right - 1f, screen.bottom - 1f)))

        composeRule.onNodeWithText("‹ QUAY LẠI").performClick()
        waitFor { shown("TẠO PHÒNG") }
        // The position is kept after leaving the profile screen for the home screen.
        assertEquals(corner, button.fetchSemanticsNode().boundsInRoot)
    }
}
