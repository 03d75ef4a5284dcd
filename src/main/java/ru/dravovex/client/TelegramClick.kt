package ru.dravovex.client

/** Starts Telegram linking flow. */
internal class TelegramClick(private val vm: MainVm) : () -> Unit {
    /**
     * Delegates entirely to the view model; no local state changes here.
     */
    override fun invoke() = vm.linkTelegram()
}
