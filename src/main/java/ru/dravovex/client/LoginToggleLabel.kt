/*
 * Row label that reads state.value during composition: it shows "Скрыть" when true and "Показать"
 * when false, and recomposes when the value flips.
 */
package ru.dravovex.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class LoginToggleLabel(private val state: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        val s = if (state.value) "Скрыть" else "Показать"
        Text(text = s, color = muted, fontSize = 12.sp)
    }
}
