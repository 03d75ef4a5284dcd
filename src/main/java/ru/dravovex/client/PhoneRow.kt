/*
 * Fills a row with a label and the masked account phone.
 */
package ru.dravovex.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

/** Label + masked account phone. */
internal class PhoneRow(
    private val vm: MainVm,
    private val meState: State<Me?>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Weight 1 lets the label fill spare width, pushing the phone right.
        Text("Телефон", with(scope) { Modifier.weight(1f) }, color = fg, fontSize = 14.5.sp)
        val me = meState.value
        // Uses the stored phone while account data is null.
        val phone = me?.phone ?: vm.store.phone
        MonoText(maskPhone(phone).ifEmpty { "—" }, color = muted, fontSize = 13.sp)
    }
}
