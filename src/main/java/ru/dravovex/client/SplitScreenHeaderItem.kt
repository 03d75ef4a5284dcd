/*
 * Draws the header of the split-tunnelling list: a card with two radio choices that set the
 * SplitMode, and mode-specific hints below it. Selecting a mode writes modeState first and only
 * then calls saveSplitScreen, which is handed that same holder along with the excluded and only
 * sets. In EXCLUDE mode a button runs excludeRuPreset over the app list. In ONLY mode an empty
 * selection shows a warning line. All state lives in the passed-in holders and the store.
 */
package ru.dravovex.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SplitScreenHeaderItem(
    private val modeState: MutableState<SplitMode>,
    private val store: Store,
    private val excludedState: MutableState<Set<String>>,
    private val onlyState: MutableState<Set<String>>,
    private val appsState: State<List<AppItem>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Spacer(Modifier.height(8.dp))

        // Mode is read once per composition, so both radio buttons and the conditional blocks
        // below agree on the same value.
        val mode = modeState.value
        Card {
            Column(Modifier.padding(16.dp)) {
                Text("Что идёт через VPN", color = warn, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(10.dp))
                Text("Выберите режим раздельного туннелирования:", color = muted, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))

                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The mode is set before saving because saveSplitScreen receives modeState
                    // itself, so swapping these two lines would hand it the previous mode.
                    // Clicking the already selected option still saves again.
                    RadioButton(mode == SplitMode.EXCLUDE, {
                        modeState.value = SplitMode.EXCLUDE
                        saveSplitScreen(store, modeState, excludedState, onlyState)
                    })
                    Text("Всё через VPN", Modifier.weight(1f), color = Color(0xFFE8EBF2))
                    ModeBadge("через VPN", Color(0xFF2EC4B6), Color(0xFF062623))
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(mode == SplitMode.ONLY, {
                        modeState.value = SplitMode.ONLY
                        saveSplitScreen(store, modeState, excludedState, onlyState)
                    })
                    Text("Выборочно через VPN", Modifier.weight(1f), color = Color(0xFFE8EBF2))
                    ModeBadge("мимо VPN", Color(0xFFE6A23C), Color(0xFF2B2010))
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // The preset button appears only in EXCLUDE mode; excludeRuPreset is given the app list,
        // all three state holders and the store.
        if (mode == SplitMode.EXCLUDE) {
            GhostButton(
                "Российские сервисы — напрямую",
                onClick = {
                    excludeRuPreset(
                        appsState,
                        excludedState,
                        store,
                        modeState,
                        onlyState
                    )
                })
            Text(
                "Банки, Госуслуги, маркетплейсы, Яндекс, VK — часто не работают " +
                    "через зарубежный IP.",
                color = muted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)
            )
        }

        // Both conditions must hold. In ONLY mode with zero packages chosen the warning shows;
        // once a toggle adds one package, onlyState is non-empty and the line is gone on the next
        // composition.
        if (mode == SplitMode.ONLY && onlyState.value.isEmpty()) {
            // Важно: пустой список в режиме «только эти» означает «весь трафик через VPN»
            Text(
                "Пока ничего не отмечено — через VPN идут все приложения.",
                color = warn,
                fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }
    }
}
