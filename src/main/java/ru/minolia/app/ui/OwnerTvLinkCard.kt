/*
 * Renders the owner's card for connecting a TV by its code, and defines which device kinds other
 * links may be issued for. The card reads approval progress and any pending deep-link code from
 * OwnerStore flows, and keeps the typed code, the TV name and the camera error in remembered local
 * state. It sends approvals through OwnerStore.approveTv. A Done state replaces the form with a
 * confirmation and a reset button, Failed shows its message until the code is edited, and Working
 * disables the button and shows a spinner.
 */
package ru.minolia.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.minolia.app.core.OwnerDeviceKind
import ru.minolia.app.core.OwnerStore
import ru.minolia.app.core.TvApproveState
import ru.minolia.app.core.TvCode

/** Device kinds a link can be issued for; TVs are connected through [TvLinkCard] instead. */
val IssueKinds: List<OwnerDeviceKind> = OwnerDeviceKind.entries.filter { it != OwnerDeviceKind.TV }

/** Tries the still-camera intent, then image capture; returns an error text if neither opens. */
private fun openSystemCamera(context: Context): String? {
    // Order matters: the still-camera action opens the camera app in its normal mode, and image
    // capture is the fallback; the first intent that starts ends the function.
    for (intent in listOf(
        Intent("android.media.action.STILL_IMAGE_CAMERA"),
        Intent("android.media.action.IMAGE_CAPTURE"),
    )) {
        try {
            // NEW_TASK lets the launch work from any Context, not only an Activity; a missing
            // handler or a denied launch falls through to the next intent.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return null
        } catch (_: ActivityNotFoundException) {
        } catch (_: SecurityException) {
        }
    }
    // Reached only when both intents failed; the caller shows this text under the camera button.
    return "Не удалось открыть камеру. Откройте её вручную или введите 8 цифр с экрана телевизора."
}

@Composable
fun TvLinkCard() {
    // Both flows are collected so the card recomposes on approval progress and when a code arrives
    // from the QR deep link.
    val approve by OwnerStore.tvApprove.collectAsState()
    val pendingCode by OwnerStore.pendingTvCode.collectAsState()
    // The code field holds the display form, with a space after the fourth digit, and is
    // normalized separately below.
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var cameraError by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // A code delivered through the QR deep link is put into the field once.
    LaunchedEffect(pendingCode) {
        // The effect reruns whenever pendingCode changes; consuming takes the code out of the
        // store so it is inserted only once, and a null result leaves the field untouched.
        OwnerStore.consumePendingTvCode()?.let { code = TvCode.format(it) }
    }
    // Recomputed on every recomposition from the display text; a null result keeps the connect
    // button disabled and makes the keyboard Done action do nothing.
    val normalized = TvCode.normalize(code)
    val working = approve is TvApproveState.Working
    SectionCard {
        Text("Подключить телевизор", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)

        // On success the form is replaced: returning early from the SectionCard lambda skips every
        // element below.
        val done = approve as? TvApproveState.Done
        if (done != null) {
            Text(
                "Готово: «${done.name}» получает ключ. Через несколько секунд телевизор подключится сам — " +
                    "на нём останется только подтвердить системный запрос VPN.",
            )
            // Clearing both fields and the store state brings back the empty form for the next TV.
            TextButton(onClick = {
                code = ""
                name = ""
                OwnerStore.resetTvApprove()
            }) { Text("Подключить ещё телевизор") }
            return@SectionCard
        }

        Text(
            "Откройте LIM на телевизоре — на экране будут 8 цифр и QR-код.\n" +
                "• Быстрее всего: нажмите «Открыть камеру», наведите её на QR на телевизоре, нажмите на " +
                "появившуюся ссылку, затем «Открыть в приложении LIM» — код подставится сам.\n" +
                "• Или просто введите 8 цифр ниже.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedButton(
            onClick = { cameraError = openSystemCamera(context) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            shape = RoundedCornerShape(16.dp),
        ) { Text("Открыть камеру") }
        cameraError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }

        // Non-digits are dropped before the length limit, so pasting "1234-5678" gives "1234 5678"
        // and typing "12345" gives "1234 5"; the Done key repeats the button's checks because the
        // keyboard action ignores the button's enabled flag.
        OutlinedTextField(
            value = code,
            onValueChange = { input ->
                // Keep up to 8 digits, shown as "1234 5678".
                val digits = input.filter { it in '0'..'9' }.take(TvCode.DIGITS)
                code = if (digits.length > 4) digits.take(4) + " " + digits.drop(4) else digits
                if (approve is TvApproveState.Failed) OwnerStore.resetTvApprove()
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.headlineSmall.copy(fontFamily = FontFamily.Monospace),
            label = { Text("Код с телевизора") },
            placeholder = { Text("1234 5678") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                if (normalized != null && !working) OwnerStore.approveTv(normalized, name)
            }),
            singleLine = true,
        )
        // Input longer than 48 characters is rejected whole rather than cut, so an over-long paste
        // leaves the name unchanged.
        OutlinedTextField(
            value = name,
            onValueChange = { if (it.length <= 48) name = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Название телевизора") },
            placeholder = { Text("Гостиная") },
            singleLine = true,
        )

        (approve as? TvApproveState.Failed)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }

        // Disabled while the code does not normalize or a request is in flight, so repeated taps
        // cannot start a second approval.
        Button(
            onClick = { if (normalized != null) OwnerStore.approveTv(normalized, name) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = normalized != null && !working,
            shape = RoundedCornerShape(16.dp),
            colors = limFilledButtonColors(),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The spinner and the label both follow the Working state and revert when the
                // store reports Failed.
                if (working) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                }
                Text(
                    if (working) "Подключаем…" else "Подключить телевизор",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        Text(
            "Подтверждайте только код, который видите на своём телевизоре.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}
