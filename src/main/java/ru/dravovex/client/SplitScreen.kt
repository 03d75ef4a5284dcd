/*
 * Lets the user choose which installed apps go around the tunnel or are the only ones routed
 * through it, on a Compose screen backed by Store. SplitScreen copies the mode and both package
 * sets from Store into local states. It hands those same state objects to the header, the search
 * row and each AppRow, so an edit in one place shows everywhere. Installed apps and their icons
 * are read from PackageManager on the IO dispatcher, and a placeholder is shown until loading
 * ends. On leaving, the settings are written back and compared with a snapshot taken on entry.
 */
package ru.dravovex.client

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Package names that excludeRuPreset matches against the loaded app list; entries for apps that
 * are not installed are never added.
 */
val RU_PRESET = setOf(
    "ru.sberbankmobile", "ru.sberbank.sberbankid", "com.idamob.tinkoff.android",
    "ru.tinkoff.investing", "ru.vtb24.mobilebanking.android", "ru.alfabank.mobile.android",
    "ru.alfabank.oavdo.amc", "ru.ozon.fintech.finance", "ru.raiffeisen.mobile.new",
    "ru.gazprombank.android.mobilebank.app", "ru.mts.money", "ru.sovcomcard.halva",
    "logo.com.mbanking", "ru.pochta.bank", "ru.rshb.dbo", "ru.bspb", "com.openbank",
    "ru.uralsib.mb", "ru.akbars.mobile", "ru.mkb.mobile", "ru.rosbank.android",
    "ru.nspk.mirpay", "ru.nspk.sbpay", "ru.rostel",
    "com.gnivts.selfemployed", "ru.fns.lkfl", "ru.gosuslugi.goskey", "ru.mos.app", "ru.mos.polls",
    "ru.ozon.app.android", "com.wildberries.ru", "ru.beru.android", "ru.megamarket.marketplace", "com.avito.android",
    "ru.yandex.searchplugin", "com.yandex.browser", "ru.yandex.taxi", "ru.yandex.yandexmaps",
    "ru.yandex.music", "ru.yandex.mail", "ru.yandex.disk", "ru.yandex.yandexnavi", "ru.yandex.eats",
    "com.yandex.lavka",
    "ru.kinopoisk", "ru.dublgis.dgismobile", "ru.vk.store", "com.vkontakte.android", "ru.mail.mailapp",
    "ru.ok.android", "ru.rutube.app", "ru.oneme.app",
    "ru.mts.mymts", "ru.megafon.mlk", "ru.beeline.services", "ru.tele2.mytele2", "ru.rt.lk",
    "ru.russianpost.mobileapp", "ru.rzd.pass", "ru.cdek.app", "ru.dodopizza.app"
)

/**
 * Lists every installed application except this app, sorted by label. An app counts as system only
 * if it has FLAG_SYSTEM and no launch intent, so a system app with a launcher entry is treated as
 * a user app.
 */
private suspend fun loadApps(ctx: Context): List<AppItem> = withContext(Dispatchers.IO) {
    val pm = ctx.packageManager
    pm.getInstalledApplications(0).filter { it.packageName != ctx.packageName }.map { ai ->
        AppItem(
            ai.packageName,
            pm.getApplicationLabel(ai).toString(),
            (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0 && pm.getLaunchIntentForPackage(ai.packageName) == null
        )
    }.sortedBy { it.label }
}

/**
 * Draws the app's drawable into a square bitmap whose side is 40 dp in pixels; at density 2.75
 * that is 110 px. Any exception, such as a package that was removed meanwhile, yields null.
 */
internal suspend fun icon(ctx: Context, pkg: String): ImageBitmap? = withContext(Dispatchers.IO) {
    runCatching {
        val d = ctx.packageManager.getApplicationIcon(pkg)
        val px = (40 * ctx.resources.displayMetrics.density).toInt()
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, px, px)
        d.draw(Canvas(bmp))
        bmp.asImageBitmap()
    }.getOrNull()
}

@Composable
fun SplitScreen(store: Store, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The header, search and rows edit these states directly.
    val modeState = remember { mutableStateOf(store.splitMode) }
    val excludedState = remember { mutableStateOf(store.excludedApps) }
    val onlyState = remember { mutableStateOf(store.onlyApps) }
    val queryState = remember { mutableStateOf("") }
    val showSystemState = remember { mutableStateOf(false) }
    val mode by modeState
    val excluded by excludedState
    val only by onlyState
    val query by queryState
    val showSystem by showSystemState

    // Taken once while the screen stays composed. The sets compare by content, so checking an app
    // and then unchecking it again counts as no change and causes no restart.
    val initial = remember { Triple(store.splitMode, store.excludedApps, store.onlyApps) }

    fun save() {
        store.splitMode = mode
        store.excludedApps = excluded
        store.onlyApps = only
    }
    // Shared by the system back gesture and the header's back button, so both paths save and do
    // the same restart check.
    val leave = {
        save()
        // The tunnel is restarted only when the settings differ from those on entry
        if (Triple(mode, excluded, only) != initial) Tunnel.restartIfRunning(ctx)
        onBack()
    }
    BackHandler(onBack = leave)

    // Stays null until loadApps returns, which keeps "still loading" apart from an empty list.
    val appsState = produceState<List<AppItem>?>(null) { value = loadApps(ctx) }
    val apps by appsState
    // Gives the header a non-null list that is empty while loading, so the preset action adds
    // nothing until the apps are known.
    val appList = remember { derivedStateOf { appsState.value.orEmpty() } }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SubHeader("Раздельное туннелирование", leave)
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
            item {
                with(SplitScreenHeaderItem(modeState, store, excludedState, onlyState, appList)) { invoke() }
            }
            // In ALL mode only the header and footer are shown.
            if (mode != SplitMode.ALL) {
                item { with(SearchRowItem(queryState, showSystemState)) { invoke() } }
                val list = apps
                if (list == null) {
                    item { EmptyAppsPlaceholder() }
                } else {
                    // Each mode has its own set, so switching mode keeps the other set unchanged.
                    val set = if (mode == SplitMode.EXCLUDE) excluded else only
                    // A system app is hidden unless showSystem is on or it is already in the set,
                    // so a selected system app never vanishes. A blank query matches every app.
                    // Otherwise label or package must contain it, ignoring case. Sorting on the
                    // boolean puts checked apps first, and because the sort is stable the label
                    // order holds within each group.
                    val shown = list.filter {
                        (showSystem || !it.system || it.pkg in set) &&
                                (query.isBlank() || it.label.contains(query, true) || it.pkg.contains(query, true))
                    }.sortedByDescending { it.pkg in set }
                    // Keying rows by package keeps each row's icon state when checking an app
                    // moves it to the top.
                    items(shown, key = { it.pkg }) { app ->
                        AppRow(app, app.pkg in set, modeState, excludedState, onlyState, store, ctx)
                    }
                }
            }
            item { FooterItem() }
        }
    }
}

@Composable
private fun AppRow(
    app: AppItem,
    checked: Boolean,
    modeState: MutableState<SplitMode>,
    excludedState: MutableState<Set<String>>,
    onlyState: MutableState<Set<String>>,
    store: Store,
    ctx: Context,
) {
    // Keyed on the package, so the icon is loaded again only when the row shows another app; while
    // it is null the rounded placeholder box is drawn.
    val img by produceState<ImageBitmap?>(null, app.pkg) { AppIconProducer(ctx, app)(this) }
    // One action serves both the row click and the switch, so both change the same state.
    val toggle = ToggleAppAction(checked, app, modeState, excludedState, onlyState, store)
    Row(Modifier.fillMaxWidth().clickable(onClick = toggle).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        img?.let { Image(it, null, Modifier.size(36.dp)) }
            ?: Box(Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(line2))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(app.label, color = fg, fontSize = 14.sp, maxLines = 1)
            Text(app.pkg, color = dim, fontSize = 11.sp, maxLines = 1)
        }
        // Checked state comes from the parent's set, so the switch redraws when SplitScreen
        // recomposes with the changed state.
        Toggle(checked, ToggleCallback(toggle))
    }
}

/** Сохраняет режим и оба списка. */
internal fun saveSplitScreen(
    store: Store,
    modeState: State<SplitMode>,
    excludedState: State<Set<String>>,
    onlyState: State<Set<String>>,
) {
    // Only writes the three current values to Store; it makes no call to Tunnel.
    store.splitMode = modeState.value
    store.excludedApps = excludedState.value
    store.onlyApps = onlyState.value
}

/** «Российские сервисы — напрямую»: установленные приложения из RU_PRESET — в исключения. */
internal fun excludeRuPreset(
    appsState: State<List<AppItem>>,
    excludedState: MutableState<Set<String>>,
    store: Store,
    modeState: State<SplitMode>,
    onlyState: State<Set<String>>,
) {
    // Adds the installed packages that appear in RU_PRESET to the exclusions. Because it is a set
    // union, pressing again adds nothing twice. The result is saved at once, but a tunnel restart
    // still depends on the comparison made when leaving the screen.
    excludedState.value = excludedState.value + appsState.value.map { it.pkg }.filter { it in RU_PRESET }
    saveSplitScreen(store, modeState, excludedState, onlyState)
}
