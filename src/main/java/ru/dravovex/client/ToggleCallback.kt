package ru.dravovex.client

/** Callback тумблера: новое значение не используется, вызывается toggle. */
internal class ToggleCallback(
    private val toggle: () -> Unit,
) : (Boolean) -> Unit {
    /**
     * The new value is ignored, so toggle must decide the result itself.
     */
    override fun invoke(checked: Boolean) {
        toggle()
    }
}
