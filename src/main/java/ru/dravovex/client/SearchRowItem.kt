/*
 * Renders the search row of the app list as a text field plus a system-apps switch. Both controls
 * are wired straight to the caller's MutableState holders, so typing or toggling writes back and
 * anything reading those states sees the new values. The row keeps no state of its own.
 */
package ru.dravovex.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SearchRowItem(
    private val queryState: MutableState<String>,
    private val showSystemState: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading queryState here ties this composable to it, so each keystroke written back
        // through onValueChange redraws the field with the new text.
        val query = queryState.value
        OutlinedTextField(
            value = query,
            onValueChange = { value: String -> queryState.value = value },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Поиск") },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = fieldColors()
        )
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text("Показать системные", Modifier.weight(1f), color = muted)
            // The switch shows showSystemState and writes each change back unchanged.
            Toggle(
                checked = showSystemState.value,
                onCheckedChange = { value: Boolean -> showSystemState.value = value }
            )
        }
    }

}
