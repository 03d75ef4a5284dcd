// The app's start here: MainActivity under Robolectric, its host (HostApp installs the
// stand-ins). It prints the text on the screen and saves a PNG of it under target/; given
// -Dphone and -Dpassword it logs in through the login screen and does the same for each tab.
//   mvn -B -q test -Dtest=Start [-Dphone=+79990000001 -Dpassword=pride2026]
package ru.dravovex.client

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class Start {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        show("login")
        val phone = System.getProperty("phone") ?: return
        app.onNodeWithText("Телефон").performTextInput(phone)
        app.onNodeWithText("Пароль").performTextInput(System.getProperty("password").orEmpty())
        app.onNodeWithText("Войти").performClick()
        val vm = app.activity.viewModels()
        // The subscription and, for an active one, the device's key are loaded by then.
        app.waitUntil(15_000) { app.waitForIdle(); vm.me.value != null && !vm.loading.value }
        for (t in Tab.entries) {
            app.runOnUiThread { vm.tab.value = t }
            app.waitForIdle()
            show(t.name.lowercase())
        }
        println(if (vm.hasConfig()) "Ключ устройства получен" else "Ключ устройства не получен")
    }

    private fun MainActivity.viewModels() = androidx.lifecycle.ViewModelProvider(this)[MainVm::class.java]

    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        walk(app.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }

    private fun show(name: String) {
        app.waitForIdle()
        println("== $name\n" + texts().joinToString("\n"))
        val v = app.activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        app.runOnUiThread { v.draw(Canvas(bmp)) }
        File("target/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("-> target/$name.png")
    }
}
