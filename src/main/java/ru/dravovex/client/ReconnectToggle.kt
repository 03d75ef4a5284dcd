/*
 * Draws a switch showing the current reconnect value; flipping it passes the new value to MainVm.
 */
package ru.dravovex.client

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Right-side reconnect switch. */
internal class ReconnectToggle(
    private val reconnectState: State<Boolean>,
    private val vm: MainVm,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Toggle(reconnectState.value, ReconnectChanged(vm))
    }
}
