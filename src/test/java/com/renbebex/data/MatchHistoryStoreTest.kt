package com.renbebex.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatchHistoryStoreTest {
    @Test
    fun smoke() {
        val store = MatchHistoryStore(ApplicationProvider.getApplicationContext())
        assertEquals(emptyList<MatchSummary>(), store.load("a"))
    }
}
