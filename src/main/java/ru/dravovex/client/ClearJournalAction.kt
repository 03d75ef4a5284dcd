/*
 * Singleton no-argument callback that calls Journal.clear() each time it is invoked.
 */
package ru.dravovex.client

object ClearJournalAction : () -> Unit {
    override fun invoke() {
        Journal.clear()
    }
}
