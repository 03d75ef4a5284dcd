/*
 * Draws a switch showing the current auto-connect value; flipping it passes the new value to
 * MainVm.
 */
package ru.dravovex.client

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Right-side auto-connect switch. */
internal class AutoConnectToggle(
    private val autoConnectState: State<Boolean>,
    private val vm: MainVm,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Toggle(autoConnectState.value, AutoConnectChanged(vm))
    }
}
