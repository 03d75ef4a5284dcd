package ru.dravovex.client

class LogItemsKey(private val key: kotlin.Function1<kotlin.String, kotlin.Any>, private val lines: kotlin.collections.List<kotlin.String>) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any> {
    /**
     * Maps a lazy-list index to the caller's key; index must be within lines.
     */
    override fun invoke(index: Int): Any {
        return key(lines[index])
    }

}
