/*
 * Callback that sets the view model's tab state to Tab.PLAN.
 */
package ru.dravovex.client

class ConnectTabSetPlanTab(private val vm: MainVm) : () -> Unit {
    override fun invoke() {
        vm.tab.value = Tab.PLAN
    }
}
