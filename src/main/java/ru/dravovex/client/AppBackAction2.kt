/*
 * File-private twin of AppBackAction: each invocation calls vm.back().
 */
package ru.dravovex.client

private class AppBackAction2(private val vm: MainVm) : () -> Unit {
    override fun invoke() {
        vm.back()
    }
}
