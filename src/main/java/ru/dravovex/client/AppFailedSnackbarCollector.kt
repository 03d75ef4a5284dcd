/*
 * Shows each non-null failure message as a snackbar and skips null values.
 */
package ru.dravovex.client

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class AppFailedSnackbarCollector(private val snack: SnackbarHostState) :
    FlowCollector<String?> {
    override suspend fun emit(m: String?) {
        if (m != null) {
            snack.showSnackbar(m)
            // This runs only after showSnackbar returns, which is once the snackbar is dismissed.
            UpdateEvents.failed.value = null
        }
    }
}
