/*
 * Adds a 10 dp gap then a split-tunneling switch whose changes go through SplitEnabledChanged.
 */
package ru.dravovex.client

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Right-side toggle for split tunneling on the settings row. */
internal class SplitToggleRow(private val vm: MainVm, private val context: Context) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Spacer(Modifier.width(10.dp))
        // The switch reads as on for any split mode other than ALL.
        Toggle(vm.store.splitMode != SplitMode.ALL, SplitEnabledChanged(vm, context))
    }
}
