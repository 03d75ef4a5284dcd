package ru.dravovex.client

/** Update check started by the user. */
internal class CheckUpdateClick(private val vm: MainVm) : () -> Unit {
    /**
     * The true argument is what marks this check as user-started.
     */
    override fun invoke() = vm.checkUpdate(true)
}
