/*
 * Stateless callback whose invocation does nothing; one shared object serves every use.
 */
package ru.dravovex.client

internal object RecoveryDialogNoop : () -> Unit {
    override fun invoke() {}
}
