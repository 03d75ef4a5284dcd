/*
 * Wraps vm.cancelTg in a no-argument function object so it can be passed as a callback.
 */
package ru.dravovex.client

class CancelTgAction(private val vm: MainVm) : () -> Unit {
    override fun invoke() {
        vm.cancelTg()
    }
}
