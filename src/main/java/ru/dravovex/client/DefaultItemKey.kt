/*
 * A key function that ignores its item and always returns null.
 */
package ru.dravovex.client

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
