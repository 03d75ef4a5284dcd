/*
 * Callback that asks the view model to pay using the captured price's spec.
 */
package ru.dravovex.client

class PayAction(private val vm: MainVm, private val p: Price) : () -> Unit {
    override fun invoke() {
        vm.pay(p.spec)
    }
}
