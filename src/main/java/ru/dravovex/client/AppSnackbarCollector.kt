/*
 * Flow collector that shows every emitted string as a snackbar, suspending until it is dismissed.
 */
package ru.dravovex.client

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class AppSnackbarCollector(private val snack: SnackbarHostState) :
    FlowCollector<String> {
    override suspend fun emit(m: String) { snack.showSnackbar(m) }
}
