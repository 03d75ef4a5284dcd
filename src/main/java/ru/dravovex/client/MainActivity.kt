package ru.dravovex.client

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val vm: MainVm by viewModels()
    // Разрешение на уведомления спрашиваем один раз за запуск.
    private var notifAsked = false

    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) connect() else Journal.add("Разрешение VPN не дано")
    }
    private val notifPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { connect() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MaterialTheme(darkColorScheme(background = bg, surface = cardBg, primary = fg, onPrimary = bg)) {
                val snack = remember { SnackbarHostState() }
                LaunchedEffect(snack) { vm.messages.collect(AppSnackbarCollector(snack)) }
                LaunchedEffect(snack) { UpdateEvents.failed.collect(AppFailedSnackbarCollector(snack)) }
                val screen by vm.screen.collectAsState()
                val update by vm.update.collectAsState()
                val code by vm.recoveryCode.collectAsState()
                CompositionLocalProvider(LocalContentColor provides fg) { Box(Modifier.fillMaxSize().background(bg)) {
                    when (screen) {
                        Screen.LOGIN -> LoginScreen(vm)
                        Screen.MAIN -> MainScreen(vm, this@MainActivity, update, AppUpdateAction(vm,
                            { packageManager.canRequestPackageInstalls() },
                            {
                                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:$packageName")))
                            }))
                        Screen.SPLIT -> SplitScreen(vm.store, AppBackAction(vm))
                        Screen.LOG -> {
                            BackHandler(onBack = AppBackAction(vm))
                            LogScreen(vm)
                        }
                    }
                    code?.let { RecoveryDialog(vm, it) }
                    // На главном экране сообщения встают над панелью вкладок (62 dp и линия 1 dp).
                    SnackbarHost(snack, Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                        .padding(bottom = if (screen == Screen.MAIN) 63.dp else 0.dp))
                } }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { vm.autoConnect.collect(AppConnectCollector(this@MainActivity)) }
                launch { vm.openUrl.collect(AppOpenUrlCollector(this@MainActivity)) }
                launch { vm.openTg.collect(AppOpenTelegramCollector(this@MainActivity)) }
            }
        }
        onAction(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        onAction(intent)
    }

    private fun onAction(i: Intent?) {
        if (i?.action == "ru.dravovex.client.CONNECT") connect()
    }

    override fun onResume() {
        super.onResume()
        vm.onResume()
    }

    /** Согласие на VPN, разрешение на уведомления, затем ключ и запуск службы. */
    fun connect() {
        VpnService.prepare(this)?.let { vpnConsent.launch(it); return }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notifAsked &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notifAsked = true
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        vm.prepareConnect { Tunnel.connect(this) }
        QuickTile.offer(this, vm.store)
    }

    fun openUrl(url: String) {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    /** Ссылка на бота: в приложении Telegram, с каналом для него, если VPN уже разрешён. */
    fun openTelegram(url: String) {
        if (TgChannel.installed(this).isEmpty()) { vm.tgNotInstalled(); return }
        if (VpnService.prepare(this) == null) TgChannel.start(this) else vm.tgNoChannel()
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, TgChannel.tgUri(url) ?: Uri.parse(url))) }
    }
}
