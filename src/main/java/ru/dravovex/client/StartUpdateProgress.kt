package ru.dravovex.client

// обновляет состояние загрузки по мере получения данных
private class StartUpdateProgress(
    private val vm: MainVm,
    private val available: UpdateState.Available,
) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        // Version and forced flag come from Available each time; only progress changes.
        vm.update.value = UpdateState.Downloading(available.v, available.forced, progress)
    }
}
