/*
 * Sets up the embedded Xray core once per process and builds core controllers whose status reports
 * go to the Android log.
 */
package ru.dravovex.client

import android.content.Context
import android.util.Log
import go.Seq
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/** Shared, idempotent init of the embedded Xray core. */
object XrayCore {
    private var inited = false

    /**
     * The lock makes the check and set of inited atomic, so concurrent callers run core setup only
     * once.
     */
    @Synchronized
    fun init(ctx: Context) {
        if (inited) return
        Seq.setContext(ctx.applicationContext)
        Libv2ray.initCoreEnv(ctx.filesDir.absolutePath, "")
        inited = true
    }

    fun controller(ctx: Context): CoreController {
        init(ctx)
        // Each call returns a new controller, and all callbacks return 0.
        return Libv2ray.newCoreController(object : CoreCallbackHandler {
            override fun startup(): Long = 0
            override fun shutdown(): Long = 0
            override fun onEmitStatus(code: Long, status: String?): Long { Log.i("DravoVex", "xray: $status"); return 0 }
        })
    }
}
