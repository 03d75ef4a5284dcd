/*
 * Compose screens for account entry. LoginScreen switches between login and registration on one
 * form, checks the fields locally, then hands the phone and password to MainVm. MainVm's busy and
 * tgLinking flows disable the buttons while a request or a Telegram link is pending.
 * RecoveryDialog shows the code from registration with copy and confirm buttons.
 */
package ru.dravovex.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ————— вход и регистрация —————
@Composable
fun LoginScreen(vm: MainVm) {
    // Both flows are collected as Compose state, so the buttons re-enable as soon as the view
    // model flips them.
    val busy by vm.busy.collectAsState()
    val linking by vm.tgLinking.collectAsState()
    // The phone starts from the stored value once, so later store changes do not overwrite what
    // the user typed.
    var phone by remember { mutableStateOf(vm.store.phone) }
    val pw = remember(calculation = LoginPwLambda)
    val pw2 = remember(calculation = LoginPw2Lambda)
    val reg = remember(calculation = LoginRegLambda)
    val show = remember(calculation = LoginShowLambda)
    var error by remember { mutableStateOf<String?>(null) }
    // One transformation serves both password fields, so the show toggle reveals or hides both
    // together.
    val hide = if (show.value) VisualTransformation.None else PasswordVisualTransformation()

    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)
    ) {
        Spacer(Modifier.height(56.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Logo(28)
            Spacer(Modifier.width(10.dp))
            Heading("Pride VPN")
        }
        Text(if (reg.value) "Регистрация" else "Вход в аккаунт", color = muted, fontSize = 14.sp,
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp))
        // Every edit clears the error, so a stale message does not stay on screen.
        OutlinedTextField(
            phone, { phone = it; error = null }, Modifier.fillMaxWidth(), label = { Text("Телефон") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            shape = RoundedCornerShape(10.dp), colors = fieldColors(),
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            pw.value, { pw.value = it; error = null }, Modifier.fillMaxWidth(), label = { Text("Пароль") },
            singleLine = true, visualTransformation = hide,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = { TextButton(onClick = LoginToggleAction(show)) { with(LoginToggleLabel(show)) { invoke() } } },
            shape = RoundedCornerShape(10.dp), colors = fieldColors(),
        )
        // The repeat field appears only in registration mode, and its remembered value is kept
        // when the mode changes.
        if (reg.value) {
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                pw2.value, { pw2.value = it; error = null }, Modifier.fillMaxWidth(), label = { Text("Повторите пароль") },
                singleLine = true, visualTransformation = hide,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                shape = RoundedCornerShape(10.dp), colors = fieldColors(),
            )
        }
        error?.let { Text(it, color = bad, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp)) }
        Spacer(Modifier.height(20.dp))
        PrimaryButton(if (reg.value) "Зарегистрироваться" else "Войти", enabled = !busy) {
            // Only the phone is trimmed; the password is used as typed. A phone of spaces gives
            // the empty-fields error whatever the password.
            val p = phone.trim()
            error = when {
                p.isEmpty() || pw.value.isEmpty() -> "Введите телефон и пароль"
                // The match check runs only while registering, so login ignores pw2.
                reg.value && pw.value != pw2.value -> "Пароли не совпадают"
                else -> null
            }
            // A request goes out only when neither check above set an error.
            if (error == null) { if (reg.value) vm.register(p, pw.value) else vm.login(p, pw.value) }
        }
        Text(
            if (reg.value) "Уже есть аккаунт? Войти" else "Нет аккаунта? Зарегистрироваться",
            color = fg, fontSize = 13.5.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().clickable(onClick = LoginToggleAction(reg)).padding(vertical = 14.dp),
        )
        Spacer(Modifier.height(12.dp))
        // Disabled during any request and while a Telegram confirmation is pending, so a second
        // link cannot start.
        GhostButton(
            if (linking) "Ждём подтверждения в Telegram…" else "Войти через Telegram",
            Modifier.fillMaxWidth(), enabled = !busy && !linking,
        ) { vm.tgLogin() }
        // The cancel text appears only while linking.
        if (linking) Text(
            "Отменить", fontSize = 13.sp, color = muted, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().clickable(onClick = CancelTgAction(vm)).padding(vertical = 10.dp),
        )
    }
}

/** Код восстановления после регистрации: закрывается только кнопкой. */
@Composable
fun RecoveryDialog(vm: MainVm, code: String) {
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = RecoveryDialogNoop,
        confirmButton = { TextButton(onClick = RecoveryClearAction(vm)) { Text("Я сохранил") } },
        dismissButton = { TextButton(onClick = CopyCodeAction(ctx, code)) { Text("Копировать") } },
        title = { Text("Код восстановления", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text("Сохраните код — он понадобится, если вы забудете пароль.", color = muted, fontSize = 13.sp)
                // The code is shown as large monospaced text.
                MonoText(code, Modifier.padding(top = 12.dp), fontSize = 22.sp, fontWeight = FontWeight.Medium)
            }
        },
        containerColor = cardBg,
    )
}
