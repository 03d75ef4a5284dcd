/*
 * Sets the shared logout flag to true, which shows the confirmation dialog.
 */
package ru.dravovex.client

import androidx.compose.runtime.MutableState

/** Shows the logout confirmation dialog. */
internal class LogoutPromptShow(private val logoutState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        logoutState.value = true
    }
}
