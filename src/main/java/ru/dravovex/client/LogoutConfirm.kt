package ru.dravovex.client

import androidx.compose.runtime.MutableState

/** Logs out and dismisses the dialog. */
internal class LogoutConfirm(
    private val vm: MainVm,
    private val logoutState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The dialog flag is cleared first, so it stays closed even if logout throws.
        logoutState.value = false
        vm.logout()
    }
}
