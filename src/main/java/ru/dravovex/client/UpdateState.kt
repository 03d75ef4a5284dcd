package ru.dravovex.client

/** Состояние обновления приложения. */
sealed class UpdateState {
    data object None : UpdateState()
    data class Available(val v: AppVersion, val forced: Boolean) : UpdateState()
    data class Downloading(val v: AppVersion, val forced: Boolean, val progress: Float) : UpdateState()
}
