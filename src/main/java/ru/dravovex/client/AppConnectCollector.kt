package ru.dravovex.client

import kotlinx.coroutines.flow.FlowCollector

// Событие из VM: запустить подключение через Activity.
internal class AppConnectCollector(private val activity: MainActivity) :
    FlowCollector<Unit> {
    /**
     * The Unit carries no data; every emission makes exactly one connect call.
     */
    override suspend fun emit(u: Unit) { activity.connect() }
}
