/*
 * Factory for the show-password flag; every call yields a new state set to false.
 */
package ru.dravovex.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// начальное состояние показа пароля
internal object LoginShowLambda : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
