/*
 * Fixed colors for the dark navy theme; every value has alpha FF, so all are fully opaque.
 */
package com.renbebex.ui.theme

import androidx.compose.ui.graphics.Color

val Navy = Color(0xFF07111F)
val NavyElevated = Color(0xFF0D1B2D)
val NavyCard = Color(0xFF12243A)
val Cyan = Color(0xFF42D9F5)
val CyanDark = Color(0xFF16AFCB)
val Gold = Color(0xFFFFC857)
val TextPrimary = Color(0xFFF3F7FC)
val TextMuted = Color(0xFF91A3B8)
val Line = Color(0xFF243851)
val Green = Color(0xFF54D6A0)
