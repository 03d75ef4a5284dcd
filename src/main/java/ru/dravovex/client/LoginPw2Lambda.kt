/*
 * Factory that returns a new, empty text state for the repeated-password field on each call.
 */
package ru.dravovex.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// начальное состояние поля повтора пароля
internal object LoginPw2Lambda : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
