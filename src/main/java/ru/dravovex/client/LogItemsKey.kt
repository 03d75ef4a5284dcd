/*
 * Turns a list index into a key by applying key to lines[index]; an out-of-range index throws.
 */
package ru.dravovex.client

class LogItemsKey(private val key: (String) -> Any, private val lines: List<String>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(lines[index])
    }

}
