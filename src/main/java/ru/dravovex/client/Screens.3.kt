package ru.dravovex.client

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless; taps go to onSelect, including taps on the already selected tab.
 */
@Composable
fun TabBar(sel: Tab, onSelect: (Tab) -> Unit) {
    // Background precedes navigationBarsPadding, so the bar colour also fills the system
    // navigation inset.
    Column(Modifier.fillMaxWidth().background(bg).navigationBarsPadding()) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(line))
        Row(Modifier.fillMaxWidth().height(62.dp)) {
            // One cell per Tab entry in declaration order, each an equal weight(1f) share of the
            // width.
            for (t in Tab.entries) {
                // Icon and label share this colour, the only mark of the selected tab.
                val c = if (t == sel) fg else dim
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .clickable { onSelect(t) },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Canvas(Modifier.size(22.dp)) { tabIcon(this, t, c) }
                    Spacer(Modifier.height(5.dp))
                    Text(t.title, color = c, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
