/*
 * Passes each split-tunneling switch flip to setSplitEnabled along with the store and context.
 */
package ru.dravovex.client

import android.content.Context

/** Applies the split-tunneling switch state. */
internal class SplitEnabledChanged(private val vm: MainVm, private val context: Context) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) = setSplitEnabled(vm.store, context, on)
}
