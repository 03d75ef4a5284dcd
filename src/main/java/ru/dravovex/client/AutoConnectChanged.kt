package ru.dravovex.client

/** Applies the auto-connect switch state. */
internal class AutoConnectChanged(private val vm: MainVm) : (Boolean) -> Unit {
    /**
     * Applies the switch's requested value as is; the row click inverts instead.
     */
    override fun invoke(on: Boolean) = vm.setAutoConnect(on)
}
