package com.renbebex.data

import com.renbebex.testing.GameServerStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric although no Android class is called: a plain test that loads android.os.Build outside
// the sandbox (kotlinx.coroutines does) breaks the Robolectric tests that run after it in this JVM.
@RunWith(RobolectricTestRunner::class)
class ServerMusicRepositoryTest {
    @get:Rule
    val server = GameServerStub

    @Test
    fun theCatalogKeepsOnlyHttpsTracksInTheirOrder() {
        // The stand-in's catalog also holds a plain-http track with the lowest sortOrder.
        val tracks = runBlocking { ServerMusicRepository().tracks() }
        assertEquals(listOf("track-morning", "track-focus", "track-victory"), tracks.map { it.id })
    }
}
