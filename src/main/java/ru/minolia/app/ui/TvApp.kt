/*
 * Builds the TV interface, choosing a screen from the profile store's state: a spinner while
 * loading, the linking screen when no profile exists, or the home screen otherwise. The linking
 * screen follows TvLinkStore and shows a QR code, a typed code and a countdown that ticks each
 * second. The home screen follows VpnStatusStore and drives one large connect/cancel/disconnect
 * button, plus an auto-connect toggle kept in TvPreferences and an unlink dialog. On entry, the
 * home screen may connect once by itself, using TvLinkStore.consumeJustLinked and TvSession.
 * Connecting, disconnecting and unlinking are not done here; they go through the three callbacks
 * the caller passes to TvApp.
 */
package ru.minolia.app.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.minolia.app.core.TvCode
import ru.minolia.app.core.TvLinkState
import ru.minolia.app.core.TvLinkStore
import ru.minolia.app.core.VpnConnectionState
import ru.minolia.app.core.VpnProfileStore
import ru.minolia.app.core.VpnProfileStoreState
import ru.minolia.app.core.VpnStatus
import ru.minolia.app.core.VpnStatusStore

/**
 * Green marks the connected badge; amber is used for every state other than connected, error and
 * disconnected.
 */
private val TvGreen = Color(0xFF34C77B)
private val TvAmber = Color(0xFFF5B544)

@Composable
fun TvApp(
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onUnlink: () -> Unit,
) {
    MaterialTheme(colorScheme = limColors) {
        // Everything below sees LocalIsTv as true, so composables that read that local take their
        // TV branch.
        CompositionLocalProvider(LocalIsTv provides true) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
            ) {
                // Профиль есть (или был до сохранения/ошибки) — основной экран,
                // профиля нет — экран привязки, ещё загружается — индикатор.
                val profileState by VpnProfileStore.state.collectAsState()
                // Tri-state result: true while a profile exists, including Saving or Failure that
                // kept a previous profile; false for Empty, or Saving/Failure with previous ==
                // null; null only for Loading. For example, Failure with previous == null gives
                // false and shows the linking screen. The explicit casts are needed because
                // profileState is a delegated property, which Kotlin cannot smart-cast.
                val ready = when (profileState) {
                    is VpnProfileStoreState.Ready -> true
                    is VpnProfileStoreState.Saving ->
                        (profileState as VpnProfileStoreState.Saving).previous != null
                    is VpnProfileStoreState.Failure ->
                        (profileState as VpnProfileStoreState.Failure).previous != null
                    VpnProfileStoreState.Empty -> false
                    VpnProfileStoreState.Loading -> null
                }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 56.dp, vertical = 40.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // null shows a centred spinner, false the linking flow and true the home
                    // screen. The choice is recomputed on every new store state, so saving or
                    // failing over an existing profile does not leave the home screen.
                    when (ready) {
                        null -> Centered {
                            CircularProgressIndicator(
                                Modifier.size(64.dp),
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                        false -> TvLinkScreen()
                        true -> TvHomeScreen(onConnect, onDisconnect, onUnlink)
                    }
                }
            }
        }
    }
}

/**
 * Fills all available space and centres a single child; used for the loading spinner.
 */
@Composable
private fun Centered(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}

/** Логотип в углу. */
@Composable
private fun Brand() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Rounded blue square holding the letter, placed before the wordmark.
        Box(
            Modifier
                .size(40.dp)
                .background(limBlueStrong, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "L",
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
                color = Color.White,
            )
        }
        Text("LIM", fontSize = 26.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun TvLinkScreen() {
    // Recomposes on each new TvLinkStore state. Left column: instructions or a waiting line; right
    // column: the QR box.
    val state by TvLinkStore.state.collectAsState()

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f).padding(end = 48.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Brand()
            Text(
                "Подключите телевизор",
                fontSize = 44.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 50.sp,
            )

            // Only ShowingCode shows instructions; every other listed state shows a spinner with a
            // one-line message, and Offline shows its own message text. The casts are needed
            // because state is delegated and cannot be smart-cast.
            when (state) {
                is TvLinkState.ShowingCode -> CodeInstructions(state as TvLinkState.ShowingCode)
                TvLinkState.Requesting -> Waiting("Получаем код у сервера…")
                TvLinkState.Saving -> Waiting("Ключ получен. Сохраняем…")
                is TvLinkState.Linked -> Waiting(
                    "Готово: «${(state as TvLinkState.Linked).name}». Подключаемся…"
                )
                is TvLinkState.Offline -> Waiting((state as TvLinkState.Offline).message)
            }
        }

        // Non-null only while a code is shown. The white 340dp box is drawn in every state, so the
        // layout keeps its size and a spinner fills the box until a QR URL exists.
        val showing = state as? TvLinkState.ShowingCode
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(340.dp)
                    .background(Color.White, RoundedCornerShape(24.dp))
                    .padding(14.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (showing != null) {
                    // QrImage receives the URL from ShowingCode and fills the padded white box.
                    // The white background gives the code its light surround.
                    QrImage(showing.qrUrl, Modifier.fillMaxSize())
                } else {
                    CircularProgressIndicator(color = limBlueStrong)
                }
            }
            Text(
                "Обычной камерой телефона",
                fontSize = 20.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun CodeInstructions(showing: TvLinkState.ShowingCode) {
    // Таймер обновляется раз в секунду — «код обновится через M:SS» должен
    // тикать, а не замереть на значении с последней перерисовки.
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Keyed on expiresAt, so a new code with a new expiry restarts the loop. Leaving composition
    // cancels it. expiresAt is subtracted from elapsedRealtime below, so it must be in
    // milliseconds on that same boot-relative clock.
    LaunchedEffect(showing.expiresAt) {
        while (true) {
            now.longValue = SystemClock.elapsedRealtime()
            delay(1000)
        }
    }
    // Whole seconds left, rounded down and never negative. Example: expiresAt − now = 125400 ms
    // gives 125 s, shown as 2:05. Once the code has expired, the difference is negative and the
    // text shows 0:00.
    val left = ((showing.expiresAt - now.longValue) / 1000).coerceAtLeast(0)

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Step(1, "Откройте обычную камеру телефона и наведите на QR-код справа. Нажмите на появившуюся ссылку, затем «Открыть в приложении LIM».")
        Step(2, "На телефоне нажмите «Подключить телевизор». Телевизор подключится сам.")
        Text(
            "Или в LIM на телефоне: «Управление» → «Подключить телевизор» → введите этот код:",
            fontSize = 20.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Holds the large code in a rounded surface panel.
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            // Monospace with wide letter spacing keeps every character the same width, so the code
            // is easy to read across a room.
            Text(
                TvCode.format(showing.userCode),
                modifier = Modifier.padding(horizontal = 32.dp, vertical = 12.dp),
                fontSize = 72.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 6.sp,
            )
        }
        // Minutes come from integer division and seconds from the remainder, padded to two digits.
        // Example: 65 s gives 1 and 5, shown as "1:05" rather than "1:5".
        Text(
            "Код обновится через ${left / 60}:${(left % 60).toString().padStart(2, '0')}. " +
                "Владелец сервера может ввести его и в веб-панели сервера, раздел «Телевизор».",
            fontSize = 18.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Numbered blue circle, then the step text. weight(1f) lets the text take the rest of the row and
 * wrap beneath its own start instead of pushing the circle away.
 */
@Composable
private fun Step(number: Int, text: String) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier
                .size(36.dp)
                .background(limBlueStrong, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                number.toString(),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
            )
        }
        Spacer(Modifier.width(16.dp))
        Text(
            text,
            modifier = Modifier.weight(1f),
            fontSize = 24.sp,
            lineHeight = 32.sp,
        )
    }
}

/**
 * Small spinner beside a message, used for every linking state that shows no code.
 */
@Composable
private fun Waiting(text: String) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(Modifier.size(32.dp))
        Text(text, fontSize = 24.sp, lineHeight = 32.sp)
    }
}

/**
 * Home screen. autoConnect is read from TvPreferences once, when the screen enters composition,
 * and then kept in local state. showConfirm controls the unlink dialog.
 */
@Composable
private fun TvHomeScreen(onConnect: () -> Unit, onDisconnect: () -> Unit, onUnlink: () -> Unit) {
    val context = LocalContext.current
    val status by VpnStatusStore.status.collectAsState()
    var autoConnect by remember { mutableStateOf(TvPreferences.autoConnect(context)) }
    var showConfirm by remember { mutableStateOf(false) }

    // Фокус — сразу на главную кнопку, чтобы D-pad начинал с неё.
    val mainFocus = remember { FocusRequester() }
    // Runs once per entry into composition. runCatching absorbs any exception from requestFocus so
    // the connect decision below still runs.
    LaunchedEffect(Unit) {
        runCatching { mainFocus.requestFocus() }
        // Сразу после привязки подключаемся, даже если автоподключение выключено.
        val justLinked = TvLinkStore.consumeJustLinked()
        // Short-circuit order matters: markAutoConnectAttempt is called here only when autoConnect
        // is on, and its result can veto that path. justLinked forces a connect whatever the
        // preference and TvSession say.
        val wantsConnect =
            (autoConnect && TvSession.markAutoConnectAttempt()) || justLinked
        // A connect triggered by linking also records an attempt through TvSession, even with
        // auto-connect off.
        if (justLinked) TvSession.markAutoConnectAttempt()
        // Подключаемся только из простоя: DISCONNECTED или ERROR.
        val idle = VpnStatusStore.status.value.state == VpnConnectionState.DISCONNECTED ||
            VpnStatusStore.status.value.state == VpnConnectionState.ERROR
        if (wantsConnect && idle) onConnect()
    }

    // Any state other than DISCONNECTED or ERROR counts as busy, for example CONNECTING,
    // RECONNECTING or CONNECTED. While busy, the main button calls onDisconnect.
    val busy = status.state != VpnConnectionState.DISCONNECTED &&
        status.state != VpnConnectionState.ERROR

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Brand()

        Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
        StatusBadge(status)
        Spacer(Modifier.height(18.dp))
        // statusText supplies the headline; it is shown larger when connected.
        Text(
            statusText(status),
            modifier = Modifier.widthIn(max = 900.dp),
            fontSize = if (status.state == VpnConnectionState.CONNECTED) 48.sp else 30.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 40.sp,
        )
        if (status.state == VpnConnectionState.CONNECTED) {
            Text(
                "Трафик телевизора идёт через LIM, кроме исключений «Напрямую».",
                modifier = Modifier.padding(top = 8.dp),
                fontSize = 22.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.height(36.dp))

        // Крупная кнопка-пилюля под пульт.
        val buttonShape = RoundedCornerShape(48.dp)
        // This is the button that gets initial focus, through mainFocus. Labels: CONNECTED gives
        // "Отключить", other busy states give "Отмена", idle gives "Подключить". Both busy labels
        // call onDisconnect, and idle calls onConnect. A busy button uses the muted surfaceVariant
        // colour.
        Button(
            onClick = { if (busy) onDisconnect() else onConnect() },
            modifier = Modifier
                .size(width = 380.dp, height = 96.dp)
                .focusRequester(mainFocus)
                .tvFocusRing(buttonShape),
            shape = buttonShape,
            colors = if (busy) {
                ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                )
            } else {
                limFilledButtonColors()
            },
        ) {
            Text(
                when {
                    status.state == VpnConnectionState.CONNECTED -> "Отключить"
                    busy -> "Отмена"
                    else -> "Подключить"
                },
                fontSize = 30.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val pillShape = RoundedCornerShape(30.dp)
            // Flips local state and saves the new value. The launch effect has already read
            // autoConnect, so turning it on takes effect at the next entry to this screen, not
            // now.
            OutlinedButton(
                onClick = {
                    autoConnect = !autoConnect
                    TvPreferences.setAutoConnect(context, autoConnect)
                },
                modifier = Modifier.height(60.dp).tvFocusRing(pillShape),
                shape = pillShape,
            ) {
                Text(
                    "Подключаться при запуске: ${if (autoConnect) "вкл" else "выкл"}",
                    fontSize = 20.sp,
                )
            }
            // Only opens the dialog; onUnlink runs from the dialog's confirm button.
            OutlinedButton(
                onClick = { showConfirm = true },
                modifier = Modifier.height(60.dp).tvFocusRing(pillShape),
                shape = pillShape,
            ) {
                Text("Отвязать телевизор", fontSize = 20.sp)
            }
            // The weighted spacer pushes the version text to the right edge of the row.
            Spacer(Modifier.weight(1f))
            Text(
                "Версия ${displayVersionName()}",
                fontSize = 16.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    // Initial focus goes to the dismiss button, so pressing select straight away closes the dialog
    // instead of unlinking. Confirming hides the dialog first and then calls onUnlink.
    if (showConfirm) {
        val confirmFocus = remember { FocusRequester() }
        LaunchedEffect(Unit) { runCatching { confirmFocus.requestFocus() } }
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text("Отвязать телевизор?", fontSize = 26.sp) },
            text = {
                Text(
                    "Ключ удалится с этого телевизора. Чтобы снова пользоваться " +
                        "сервисом, придётся заново подключить телевизор через " +
                        "телефон и страницу активации.",
                    fontSize = 20.sp,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { showConfirm = false; onUnlink() },
                    modifier = Modifier.tvFocusRing(),
                ) { Text("Отвязать") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showConfirm = false },
                    modifier = Modifier.focusRequester(confirmFocus).tvFocusRing(),
                ) { Text("Отмена") }
            },
        )
    }
}

@Composable
private fun StatusBadge(status: VpnStatus) {
    // Ring and fill colour: green when connected, the theme error colour on error, outline when
    // disconnected, amber for everything else.
    val color = when (status.state) {
        VpnConnectionState.CONNECTED -> TvGreen
        VpnConnectionState.ERROR -> MaterialTheme.colorScheme.error
        VpnConnectionState.DISCONNECTED -> MaterialTheme.colorScheme.outline
        else -> TvAmber
    }
    // Modifier order matters: the 6dp border is drawn on the full 140dp box, then 22dp of padding
    // on each side insets the tinted fill to a 96dp circle inside the ring.
    Box(
        modifier = Modifier
            .size(140.dp)
            .border(6.dp, color, CircleShape)
            .padding(22.dp)
            .background(color.copy(alpha = 0.22f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Connecting and reconnecting show a spinner in the badge colour. Every other state,
        // including any further non-idle state, shows a solid 36dp dot.
        if (status.state == VpnConnectionState.CONNECTING
            || status.state == VpnConnectionState.RECONNECTING
        ) {
            CircularProgressIndicator(
                Modifier.size(56.dp),
                color = color,
                strokeWidth = 5.dp,
            )
        } else {
            Box(Modifier.size(36.dp).background(color, CircleShape))
        }
    }
}
