/*
 * Wraps vm.linkTelegram in a no-argument callback.
 */
package ru.dravovex.client

class LinkTelegramAction(private val vm: MainVm) : () -> Unit {
    override fun invoke() {
        vm.linkTelegram()
    }
}
