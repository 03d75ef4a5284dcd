package ru.dravovex.client

/** Opens the log viewer. */
internal class LogClick(private val vm: MainVm) : () -> Unit {
    /**
     * Navigation goes through the view model rather than the activity.
     */
    override fun invoke() = vm.open(Screen.LOG)
}
