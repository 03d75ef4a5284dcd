/*
 * Holds one app-wide mutable flow of a nullable string, starting at null, that any code can set or
 * collect.
 */
package ru.dravovex.client

import kotlinx.coroutines.flow.MutableStateFlow

object UpdateEvents {
    val failed = MutableStateFlow<String?>(null)
}
