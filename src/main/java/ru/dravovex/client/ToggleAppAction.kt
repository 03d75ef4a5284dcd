/*
 * Flips one app's membership in whichever package set the current SplitMode uses, then persists
 * all split-tunnel state.
 */
package ru.dravovex.client

import androidx.compose.runtime.MutableState

internal class ToggleAppAction(
    private val checked: Boolean,
    private val item: AppItem,
    private val modeState: MutableState<SplitMode>,
    private val excludedState: MutableState<Set<String>>,
    private val onlyState: MutableState<Set<String>>,
    private val store: Store,
) : () -> Unit {
    override fun invoke() {
        val mode = modeState.value
        // checked is the row's state captured when the action was built: true removes the package
        // and false adds it. For example, checked=true drops pkg from excludedState. Because these
        // are set operations, removing an absent package or adding a duplicate leaves the set
        // unchanged. Any mode other than EXCLUDE edits onlyState.
        if (mode == SplitMode.EXCLUDE) {
            excludedState.value =
                if (checked) excludedState.value - item.pkg
                else excludedState.value + item.pkg
        } else {
            onlyState.value =
                if (checked) onlyState.value - item.pkg
                else onlyState.value + item.pkg
        }
        saveSplitScreen(store, modeState, excludedState, onlyState)
    }

}
