package ru.dravovex.client

import androidx.compose.runtime.State

/** Toggles reconnect by clicking anywhere on the settings row. */
internal class ReconnectClick(
    private val vm: MainVm,
    private val reconnectState: State<Boolean>,
) : () -> Unit {
    /**
     * Inverts the value last read from state, so a row click flips what the switch shows.
     */
    override fun invoke() = vm.setReconnect(!reconnectState.value)
}
