package ru.dravovex.client

import androidx.compose.runtime.State

/** Toggles auto-connect by clicking anywhere on the settings row. */
internal class AutoConnectClick(
    private val vm: MainVm,
    private val autoConnectState: State<Boolean>,
) : () -> Unit {
    /**
     * Inverts the value last read from state, so a row click flips what the switch shows.
     */
    override fun invoke() = vm.setAutoConnect(!autoConnectState.value)
}
