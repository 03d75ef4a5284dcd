package ru.dravovex.client

private object RecoveryDialogNoop : () -> Unit {
    /**
     * Does nothing; fits where a () -> Unit callback is required.
     */
    override fun invoke() {}
}
