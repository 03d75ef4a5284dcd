// Stand-in for the Xray core (libv2ray), which no registry serves in a form this code can drive.
// It checks what it is handed (the environment, the JSON config, the tun's descriptor) and
// reports state through the callback; it moves no packets.
package libv2ray

import org.json.JSONObject

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(code: Long, status: String?): Long
}

object Libv2ray {
    @Volatile var assetsDir: String? = null
        private set

    fun initCoreEnv(assets: String, key: String) {
        require(assets.isNotBlank()) { "assets dir is empty" }
        assetsDir = assets
    }

    fun newCoreController(cb: CoreCallbackHandler): CoreController = CoreController(cb)
}

class CoreController internal constructor(private val cb: CoreCallbackHandler) {
    @Volatile var isRunning = false
        private set
    /** The config of the running loop, as it was handed in. */
    @Volatile var config: String? = null
        private set

    /** Starts the core on [config] with the tun's descriptor [tunFd]. */
    @Synchronized
    fun startLoop(config: String, tunFd: Int) {
        check(Libv2ray.assetsDir != null) { "core env not initialised" }
        check(!isRunning) { "core already running" }
        require(tunFd >= 0) { "bad tun fd $tunFd" }
        // This stub refuses only unparsable JSON, no outbounds or an outbound without a protocol;
        // the real Xray core builds the whole config and refuses many other mistakes.
        val j = JSONObject(config)
        val out = j.getJSONArray("outbounds")
        require(out.length() > 0) { "no outbounds" }
        for (i in 0 until out.length()) require(out.getJSONObject(i).has("protocol")) { "outbound $i has no protocol" }
        this.config = config
        isRunning = true
        cb.startup()
        cb.onEmitStatus(0, "started: ${out.length()} outbound(s)")
    }

    @Synchronized
    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        config = null
        cb.shutdown()
        cb.onEmitStatus(0, "stopped")
    }
}
