/*
 * Flips the shared boolean state on each call, so two calls restore it.
 */
package ru.dravovex.client

import androidx.compose.runtime.MutableState

internal class LoginToggleAction(private val state: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        state.value = !state.value
    }
}
