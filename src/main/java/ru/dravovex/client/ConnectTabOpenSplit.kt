/*
 * Callback that tells the view model to open Screen.SPLIT.
 */
package ru.dravovex.client

class ConnectTabOpenSplit(private val vm: MainVm) : () -> Unit {
    override fun invoke() {
        vm.open(Screen.SPLIT)
    }
}
