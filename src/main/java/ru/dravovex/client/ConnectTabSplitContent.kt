/*
 * Shows a toggle that is on whenever the stored split mode is anything other than ALL. Flipping it
 * passes the new state to setSplitEnabled along with the store and context.
 */
package ru.dravovex.client

import android.content.Context
import androidx.compose.runtime.Composable

class ConnectTabSplitContent(private val vm: MainVm, private val context: Context) {
    @Composable
    operator fun invoke() {
        Toggle(vm.store.splitMode != SplitMode.ALL,
            { on -> setSplitEnabled(vm.store, context, on) })
    }
}
