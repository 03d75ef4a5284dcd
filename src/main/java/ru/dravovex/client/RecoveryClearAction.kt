/*
 * Sets vm.recoveryCode to null on each call and changes nothing else.
 */
package ru.dravovex.client

internal class RecoveryClearAction(private val vm: MainVm) : () -> Unit {
    override fun invoke() {
        vm.recoveryCode.value = null
    }
}
