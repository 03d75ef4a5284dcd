/*
 * Flow collector that passes each emitted target string to activity.openTelegram.
 */
package ru.dravovex.client

import kotlinx.coroutines.flow.FlowCollector

internal class AppOpenTelegramCollector(private val activity: MainActivity) :
    FlowCollector<String> {
    override suspend fun emit(target: String) { activity.openTelegram(target) }
}
