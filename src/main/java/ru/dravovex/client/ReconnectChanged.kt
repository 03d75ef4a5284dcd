package ru.dravovex.client

/** Applies the reconnect switch state. */
internal class ReconnectChanged(private val vm: MainVm) : (Boolean) -> Unit {
    /**
     * Applies the switch's requested value as is; the row click inverts instead.
     */
    override fun invoke(on: Boolean) = vm.setReconnect(on)
}
