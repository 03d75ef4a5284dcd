package ru.dravovex.client

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reading longValue is a snapshot read, so a composable calling this recomposes when the state
 * changes.
 */
private fun connectTabLongValue(state: MutableLongState): Long = state.longValue

/**
 * Both branches keep full width, 8dp top padding and centring, so [mono] changes only the font:
 * 12.5sp monospace against 13.5sp plain text.
 */
@Composable
private fun Center(s: String, color: Color, mono: Boolean = false) =
    if (mono) MonoText(s, Modifier.fillMaxWidth().padding(top = 8.dp), color, 12.5.sp, textAlign = TextAlign.Center)
    else Text(s, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), color = color, fontSize = 13.5.sp, textAlign = TextAlign.Center)

// Smallest standard period that covers [left]; [left] itself if none does.
fun periodFor(left: Long): Long = listOf(30L, 60L, 90L, 180L, 365L).firstOrNull { it >= left } ?: left
