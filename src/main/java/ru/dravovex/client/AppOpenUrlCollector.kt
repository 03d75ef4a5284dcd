/*
 * Flow collector that hands each emitted URL to activity.openUrl.
 */
package ru.dravovex.client

import kotlinx.coroutines.flow.FlowCollector

internal class AppOpenUrlCollector(private val activity: MainActivity) :
    FlowCollector<String> {
    override suspend fun emit(url: String) { activity.openUrl(url) }
}
