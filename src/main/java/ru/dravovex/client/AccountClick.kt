package ru.dravovex.client

/** Opens the account page. */
internal class AccountClick(private val act: MainActivity) : () -> Unit {
    /**
     * Built from Api.BASE, so the link follows the configured server.
     */
    override fun invoke() = act.openUrl("${Api.BASE}/account")
}
