/*
 * Wraps vm.trial in a no-argument callback.
 */
package ru.dravovex.client

class TrialAction(private val vm: MainVm) : () -> Unit {
    override fun invoke() {
        vm.trial()
    }
}
