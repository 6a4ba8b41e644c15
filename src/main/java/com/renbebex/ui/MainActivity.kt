package com.renbebex.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.renbebex.ui.theme.RenbeBexTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { RenbeBexTheme { RenbeBexApp() } }
    }

    companion object {
        /** Seats of a room joined at random when no room says otherwise. */
        const val DEFAULT_PLAYER_COUNT = 12
    }
}
