/*
 * Clears the shared logout flag, closing the confirmation dialog without logging out.
 */
package ru.dravovex.client

import androidx.compose.runtime.MutableState

/** Dismisses the logout dialog. */
internal class LogoutDismiss(private val logoutState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        logoutState.value = false
    }
}
