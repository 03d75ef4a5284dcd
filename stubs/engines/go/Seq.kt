// Stand-in for the Go runtime bridge (go.Seq) of the Xray core's Android library, which no
// registry serves: it only keeps the context that XrayCore hands it.
package go

object Seq {
    @Volatile var context: Any? = null
        private set

    fun setContext(ctx: Any?) { context = ctx }
}
