/*
 * Inverts the banner's boolean state on each call, so true becomes false and back.
 */
package ru.dravovex.client

import androidx.compose.runtime.MutableState

// разворачивает и сворачивает баннер обновления
internal class UpdateBannerToggle(
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.value = !state.value
    }
}
