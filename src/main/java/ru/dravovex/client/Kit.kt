/*
 * Shared Compose building blocks for the app's dark look: a fixed palette, a monospaced family and
 * small widgets that screens stack together. Card draws the rounded, bordered container, and the
 * row composables fill it, each drawing its own divider above itself. Every widget reads the
 * top-level colours directly, so changing the palette restyles them all. UpdateBanner reads an
 * UpdateState and only calls back through onUpdate and onDismiss.
 */
package ru.dravovex.client

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ————— цвета (bg совпадает с R.color.bg) —————
val bg = Color(0xFF0B0D12)
val fg = Color(0xFFE8EBF2)
val line = Color(0xFF2A303C)
val line2 = Color(0xFF1E232D)
val dim = Color(0xFF5E6678)
val muted = Color(0xFF8E96A8)
val ok = Color(0xFF3DDC84)
val okBg = Color(0xFF0F2A1C)
val warn = Color(0xFFE6A23C)
val bad = Color(0xFFFF6B6B)
val cardBg = Color(0xFF12151C)
val accentSoft = Color(0xFF1E2A44)
val accentDim = Color(0xFF8FB3FF)

/** Процент скругления «таблетки» для RoundedCornerShape. */
const val full = 50

/**
 * Only the Normal and Medium weights are backed by a font file.
 */
val Mono = FontFamily(
    Font(R.font.jetbrains_mono_regular, FontWeight.Normal),
    Font(R.font.jetbrains_mono_medium, FontWeight.Medium),
)

@Composable
fun Card(modifier: Modifier = Modifier, ringColor: Color = line, content: @Composable ColumnScope.() -> Unit) {
    // Clipping before background makes the fill follow the rounded corners; the border uses the
    // same 14 dp shape.
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(cardBg)
            .border(1.dp, ringColor, RoundedCornerShape(14.dp)),
        content = content,
    )
}

/** Строка карточки; над всеми, кроме первой ([sep]), — разделитель. [link] добавляет стрелку. */
@Composable
fun CardRow(
    sep: Boolean = false,
    onClick: (() -> Unit)? = null,
    link: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // The divider is drawn when sep is false; callers pass true to leave it out.
    if (!sep) Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(1.dp).background(line2))
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted inner row takes all spare width, which keeps the link arrow at the right
        // edge.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) { content() }
        if (link) Text("›", color = dim, fontSize = 15.sp, modifier = Modifier.padding(start = 8.dp))
    }
}

@Composable
fun ItemRow(
    title: String,
    value: String? = null,
    link: Boolean = false,
    arrow: String? = "›",
    color: Color = fg,
    onClick: (() -> Unit)? = null,
    content: (@Composable RowScope.() -> Unit)? = null,
) {
    // ItemRow always passes sep = false, so each one draws a divider above itself. It never passes
    // link, so CardRow's arrow stays off and only the arrow below can appear.
    CardRow(sep = false, onClick = onClick) {
        // The weighted title pushes the value, arrow and control to the right.
        Text(title, Modifier.weight(1f), color = color, fontSize = 14.5.sp)
        value?.let { Text(it, color = muted, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp)) }
        // A row with its own control shows the arrow only when it also opens a screen ([link]).
        if (arrow != null && (content == null || link))
            // Example: with a Toggle as content and link false, the row shows only the title, the
            // value and the toggle.
            Text(arrow, color = dim, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 8.dp))
        // content runs in the row's scope, so it can use weight and vertical alignment.
        content?.invoke(this)
    }
}

/** Строка «ключ — значение» паспорта подключения. */
@Composable
fun KvRow(
    k: String,
    v: String,
    first: Boolean = false,
    gap: Dp = 14.dp,
    mono: Boolean = false,
    fg: Color = ru.dravovex.client.fg,
    dot: Color? = null,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Same divider rule as CardRow, keyed on first. The fg parameter shadows the top-level colour,
    // so its default names that colour by its full package path.
    if (!first) Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(1.dp).background(line2))
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(k, Modifier.weight(1f), color = muted, fontSize = 13.sp)
        dot?.let { Dot(it); Spacer(Modifier.width(8.dp)) }
        // Mono values use 13 sp and plain ones 13.5 sp.
        if (mono) MonoText(v, color = fg, fontSize = 13.sp) else Text(v, color = fg, fontSize = 13.5.sp)
        // The spacer comes only with trailing, so rows without it end flush.
        trailing?.let { Spacer(Modifier.width(8.dp)); it() }
    }
}

@Composable
fun Heading(text: String, modifier: Modifier = Modifier, color: Color = fg, size: TextUnit = 22.sp, align: TextAlign? = null) =
    Text(text, modifier, color = color, fontSize = size, fontWeight = FontWeight.SemiBold, textAlign = align)

@Composable
fun MonoText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = fg,
    fontSize: TextUnit = 13.sp,
    fontWeight: FontWeight = FontWeight.Normal,
    textAlign: TextAlign? = null,
) = Text(text, modifier, color = color, fontSize = fontSize, fontWeight = fontWeight, fontFamily = Mono, textAlign = textAlign)

/** Подпись капителью. */
@Composable
fun Cap(text: String, modifier: Modifier = Modifier, color: Color = muted) =
    Text(text.uppercase(), modifier, color = color, fontSize = 10.5.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.sp)

@Composable
fun Dot(color: Color, sz: Int = 7) = Box(Modifier.size(sz.dp).clip(CircleShape).background(color))

/** Полоса заполнения; [frac] — доля от 0 до 1. */
@Composable
fun Bar(frac: Float, color: Color, modifier: Modifier = Modifier) {
    Box(modifier.height(4.dp).clip(RoundedCornerShape(full)).background(line2)) {
        // frac is clamped, so 1.4 fills the line2 track and -0.2 leaves it empty.
        Box(Modifier.fillMaxWidth(frac.coerceIn(0f, 1f)).height(4.dp).clip(RoundedCornerShape(full)).background(color))
    }
}

@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, accent: Color = fg, onClick: () -> Unit) {
    // When disabled, only the content turns dim; the border stays the line colour.
    OutlinedButton(
        onClick, modifier, enabled = enabled, shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, line),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = accent, disabledContentColor = dim),
    ) { Text(text, fontSize = 13.5.sp, fontWeight = FontWeight.Medium) }
}

@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier.fillMaxWidth(), enabled: Boolean = true, onClick: () -> Unit) {
    // The 48 dp height is added to whatever modifier the caller passes, and passing one drops the
    // default fillMaxWidth.
    Button(
        onClick, modifier.height(48.dp), enabled = enabled, shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = fg, contentColor = bg, disabledContainerColor = line, disabledContentColor = dim),
    ) { Text(text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold) }
}

@Composable
fun SectionTitle(text: String, extra: String? = null) {
    // Cap takes the spare width, so extra sits at the right end.
    Row(Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 8.dp, start = 4.dp, end = 4.dp)) {
        Cap(text, Modifier.weight(1f))
        extra?.let { MonoText(it, color = dim, fontSize = 10.5.sp) }
    }
}

/** Шапка вложенного экрана со стрелкой «назад». */
@Composable
fun SubHeader(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The 44 dp circle is the touch target, and clipping it first keeps the ripple round.
        Box(Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
            Text("‹", color = fg, fontSize = 24.sp)
        }
        Heading(title, size = 17.sp)
    }
}

@Composable
fun Toggle(checked: Boolean, onCheckedChange: (Boolean) -> Unit) = Switch(
    checked, onCheckedChange,
    colors = SwitchDefaults.colors(
        checkedThumbColor = bg, checkedTrackColor = ok,
        uncheckedThumbColor = muted, uncheckedTrackColor = line2, uncheckedBorderColor = line,
    ),
)

@Composable
fun ModeBadge(text: String, fg: Color, bg: Color) {
    // The fg and bg parameters shadow the palette colours of the same names inside this function.
    Box(Modifier.clip(RoundedCornerShape(full)).background(bg).padding(horizontal = 8.dp, vertical = 2.dp)) {
        Text(text, color = fg, fontSize = 10.5.sp, fontFamily = Mono)
    }
}

/** Знак приложения: кольцо со щитом-точкой. */
@Composable
fun Logo(size: Int) {
    Canvas(Modifier.size(size.dp)) {
        // Sizes use the width only, which equals the height under size(size.dp). The ring at
        // radius 0.42 with a 0.1 stroke spans 0.37 to 0.47 of the width, inside the half-width of
        // 0.5; the dot has radius 0.16.
        val s = this.size.width
        drawCircle(ok, s * 0.42f, style = Stroke(s * 0.1f))
        drawCircle(ok, s * 0.16f, Offset(s / 2, s / 2))
    }
}

@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = fg, unfocusedTextColor = fg,
    focusedBorderColor = muted, unfocusedBorderColor = line,
    focusedContainerColor = cardBg, unfocusedContainerColor = cardBg,
    cursorColor = fg, focusedPlaceholderColor = dim, unfocusedPlaceholderColor = dim,
    focusedLabelColor = muted, unfocusedLabelColor = dim,
)

/** Плашка обновления: версия, что нового, кнопка или ход загрузки; принудительное не скрыть. */
@Composable
fun UpdateBanner(update: UpdateState, onUpdate: () -> Unit, onDismiss: () -> Unit) {
    // Only Available and Downloading carry a version. None returns before any state is remembered,
    // so nothing is drawn.
    val (v, forced) = when (update) {
        is UpdateState.Available -> update.v to update.forced
        is UpdateState.Downloading -> update.v to update.forced
        UpdateState.None -> return
    }
    // expanded survives recomposition but resets when the banner leaves composition.
    val expanded = remember { mutableStateOf(false) }
    // Forced updates get a translucent warn ring instead of the plain line.
    Card(ringColor = if (forced) warn.copy(alpha = 0.45f) else line) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(if (forced) "Нужно обновление" else "Доступно обновление", color = if (forced) warn else fg,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    MonoText("Версия ${v.name}", color = muted, fontSize = 12.sp)
                }
                // The cross appears only for an optional update that is not yet downloading, so a
                // forced one cannot be hidden.
                if (!forced && update is UpdateState.Available) Text("✕", color = dim, fontSize = 15.sp,
                    modifier = Modifier.clip(CircleShape).clickable(onClick = onDismiss).padding(8.dp))
            }
            // The changes toggle exists only when the text is not blank.
            if (v.changes.isNotBlank()) {
                Text(if (expanded.value) "Скрыть изменения" else "Что нового ›", color = muted, fontSize = 12.5.sp,
                    modifier = Modifier.padding(top = 8.dp).clickable(onClick = UpdateBannerToggle(expanded)))
                if (expanded.value) Text(v.changes, color = muted, fontSize = 12.5.sp, modifier = Modifier.padding(top = 4.dp))
            }
            Spacer(Modifier.height(12.dp))
            // While downloading, the progress bar replaces the update button, so it cannot be
            // pressed twice.
            if (update is UpdateState.Downloading) {
                LinearProgressIndicator(
                    progress = { update.progress }, modifier = Modifier.fillMaxWidth(),
                    color = ok, trackColor = line2, strokeCap = StrokeCap.Round,
                )
                // toInt truncates, so a progress of 0.437 shows 43%.
                MonoText("Загрузка ${(update.progress * 100).toInt()}%", Modifier.padding(top = 6.dp), muted, 11.5.sp)
            } else PrimaryButton("Обновить", onClick = onUpdate)
        }
    }
}

/**
 * Centred placeholder text with 24 dp of space above and below.
 */
@Composable
fun EmptyAppsPlaceholder() =
    Text("Загружаем список приложений…", Modifier.fillMaxWidth().padding(vertical = 24.dp), color = muted,
        fontSize = 13.sp, textAlign = TextAlign.Center)

/**
 * A fixed 32 dp gap for the end of a scrolling list.
 */
@Composable
fun FooterItem() = Spacer(Modifier.height(32.dp))
