// The host side of the app under Robolectric (named in robolectric.properties): before the app
// runs it installs the stand-ins (the Android Keystore, the backend) and points the app at this
// machine through its own setting, Store.serverIps. The app itself never names it.
package ru.dravovex.client

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow

class HostApp : Application() {
    override fun onCreate() {
        super.onCreate()
        FakeAndroidKeyStore.install()
        Backend.start()
        Backend.reset()
        Store(this).serverIps = listOf("127.0.0.1")
        // Robolectric runs each test in a fresh app but the same process: start the app's
        // process-wide state anew, as a new process would.
        Tunnel._state.value = VpnState.Down
        Tunnel._tgOnly.value = false
        Servers.ips = Servers.BUILTIN
        UpdateEvents.failed.value = null
        for ((cls, field, value) in listOf(
            Triple("ru.dravovex.client.MainVmKt", "autoDone", false),
            Triple("ru.dravovex.client.Journal", "file", null),
            Triple("ru.dravovex.client.TgChannel", "started", false),
            // Lifecycle keeps the first Application for AndroidViewModels made after it.
            Triple("androidx.lifecycle.ViewModelProvider\$AndroidViewModelFactory", "_instance", null),
        )) Class.forName(cls).getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        @Suppress("UNCHECKED_CAST")
        (Journal.lines as MutableStateFlow<List<String>>).value = emptyList()
        ShadowTunBuilder.last = null
        awg.AwgEngine.silent.clear()
    }
}
