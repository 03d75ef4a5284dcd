/*
 * File-private copy of AppUpdateAction: each call evaluates canInstall(), then calls
 * vm.startUpdate.
 */
package ru.dravovex.client

private class AppUpdateAction2(
    private val vm: MainVm,
    private val canInstall: () -> Boolean,
    private val askInstall: () -> Unit,
) : () -> Unit {
    override fun invoke() = vm.startUpdate(canInstall(), askInstall)
}
