package ru.dravovex.client

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import java.util.concurrent.TimeUnit

/** The app as a user starts it, and the system's part: consent, started services, time. */
abstract class Host {
    @get:Rule val ui = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val store by lazy { Store(app) }
    lateinit var scenario: ActivityScenario<MainActivity>
    private var service: ServiceController<DravoVexService>? = null

    /** The README's account holds no paid days: the tests give it one device paid for 30 days. */
    @Before
    fun paid() {
        Backend.addDevice(Backend.account(Backend.PHONE)!!, "Pixel 8", "android", Backend.now() + 30 * 86_400L)
    }

    /** Starts MainActivity, with an account (the README's by default) signed in unless [signedIn] is false. */
    fun launch(signedIn: Boolean = true, phone: String = Backend.PHONE) {
        if (signedIn) store.token = Backend.session(phone)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun close() {
        if (::scenario.isInitialized) scenario.close()
        service?.destroy()
    }

    fun vm(): MainVm {
        lateinit var vm: MainVm
        scenario.onActivity { vm = androidx.lifecycle.ViewModelProvider(it)[MainVm::class.java] }
        return vm
    }

    fun consent() {
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Runs the services the app asked for, as the system would: one instance, one start each. */
    fun system(): DravoVexService? {
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            if (i.component?.className != DravoVexService::class.java.name) continue
            val s = service ?: Robolectric.buildService(DravoVexService::class.java).create().also { service = it }
            s.withIntent(i).startCommand(0, 1)
        }
        return service?.get()
    }

    /** Waits up to [sec] seconds of real and main-looper time for [cond], running the system. */
    fun until(sec: Int = 15, step: Long = 100, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + sec * 1000L
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            ui.mainClock.advanceTimeBy(step)
            system()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in $sec s; on screen: " + runCatching {
            ui.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }.joinToString(" | ")
        }.getOrNull())
    }

    fun shown(text: String, substring: Boolean = false): Boolean =
        ui.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun see(text: String, substring: Boolean = false) = until { shown(text, substring) }

    fun node(text: String): SemanticsNodeInteraction = ui.onNode(hasText(text), useUnmergedTree = true)

    /** Taps the control that shows [text] once it is there. */
    fun click(text: String) {
        until { ui.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        val n = ui.onNode(hasText(text) and hasClickAction())
        runCatching { n.performScrollTo() }
        ui.waitForIdle()
        n.performClick()
    }

    fun type(label: String, value: String) = ui.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)

    /** The activity the app asked the system to open last. */
    fun opened(): Intent? {
        var i: Intent? = null
        scenario.onActivity { i = shadowOf(it).nextStartedActivity }
        return i
    }

    /** Installs an app package, as the user would. */
    fun install(pkg: String, system: Boolean = false) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                if (system) flags = ApplicationInfo.FLAG_SYSTEM
            }
        }
    )
}
