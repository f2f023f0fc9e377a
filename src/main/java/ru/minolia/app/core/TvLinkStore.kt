package ru.minolia.app.core

import android.os.Build
import android.os.SystemClock
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import ru.minolia.app.BuildConfig

/**
 * In process state/loop for binding a TV without typing.
 *
 * A [StateFlow] singleton whose loop runs in its own scope while the app runs; it asks for a
 * code only while the screen is visible ([setVisible]) and stops once a key has been linked.
 */
object TvLinkStore {
    /** Upper bound for the poll interval when backing off. */
    private const val MAX_POLL_INTERVAL_MS = 15_000L

    /** Pause before retrying after the server could not be reached or the key could not be saved. */
    private const val OFFLINE_RETRY_MS = 8_000L

    /** Pause before retrying when the server reports that it is busy. */
    private const val BUSY_RETRY_MS = 60_000L

    /** A short pause after the phone declined, before a fresh code replaces the refusal. */
    private const val DENIED_PAUSE_MS = 4_000L

    private val mutableState = MutableStateFlow<TvLinkState>(TvLinkState.Requesting)
    val state = mutableState.asStateFlow()

    private val visible = MutableStateFlow(false)
    /**
     * SupervisorJob keeps the scope usable after a failed loop, so ensureRunning can launch again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null

    /** Set once a key has actually been imported; read and cleared by [consumeJustLinked]. */
    @Volatile
    private var justLinked = false

    fun setVisible(value: Boolean) {
        visible.value = value
    }

    /** Starts the background request loop unless it is already running. */
    fun ensureRunning() {
        val current = job
        if (current?.isActive == true) return
        job = scope.launch { run() }
    }

    /**
     * Clearing on read makes it return true at most once per link.
     */
    fun consumeJustLinked(): Boolean = justLinked.also { justLinked = false }

    private suspend fun run() {
        val base = BuildConfig.LIM_TV_LINK_ORIGIN
        if (base.isBlank()) {
            mutableState.value = TvLinkState.Offline(
                "В этой сборке не указан сервер LIM.",
            )
            return
        }
        val client = TvLinkClient(base)
        val host = runCatching { URL(base).host }.getOrDefault(base)

        while (coroutineContext.isActive) {
            // No codes on a screen nobody is looking at.
            visible.first { it }

            mutableState.value = TvLinkState.Requesting
            val start = try {
                withContext(Dispatchers.IO) { client.start(deviceName()) }
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (busy: TvLinkBusyException) {
                mutableState.value = TvLinkState.Offline(
                    "Сервер занят. Повторим через минуту…",
                )
                delay(BUSY_RETRY_MS)
                continue
            } catch (_: Exception) {
                mutableState.value = TvLinkState.Offline(
                    "Нет связи с сервером LIM. Проверьте, что телевизор подключён к интернету. " +
                        "Повторяем…",
                )
                delay(OFFLINE_RETRY_MS)
                continue
            }

            // The monotonic clock keeps the deadline correct if the wall clock changes;
            // expiresInSeconds 600 puts it 600_000 ms from now.
            val deadline = SystemClock.elapsedRealtime() + start.expiresInSeconds * 1_000
            mutableState.value = TvLinkState.ShowingCode(
                userCode = start.userCode,
                qrUrl = start.verificationUriComplete,
                manualUrl = "$host/tv",
                expiresAt = deadline,
            )

            // Null starts the outer loop again, which waits for visibility before requesting a new
            // code.
            val approved = waitForApproval(client, start, deadline) ?: continue

            mutableState.value = TvLinkState.Saving
            // False covers both a package that fails to parse and a store that reports failure.
            if (save(approved.packageText)) {
                justLinked = true
                mutableState.value = TvLinkState.Linked(approved.name)
                return
            }
            // The code was approved but the key would not save, so ask for a new code.
            mutableState.value = TvLinkState.Offline(
                "Не удалось сохранить ключ. Получаем новый код…",
            )
            delay(OFFLINE_RETRY_MS)
        }
    }

    /**
     * Polls one code until it resolves; returns the approved package or null when the code must
     * be replaced (expired, denied, or past its deadline).
     */
    private suspend fun waitForApproval(
        client: TvLinkClient,
        start: TvLinkStart,
        deadlineElapsedMs: Long,
    ): TvLinkPoll.Approved? {
        var intervalMs = start.intervalSeconds * 1_000L
        while (SystemClock.elapsedRealtime() < deadlineElapsedMs) {
            // The delay comes before each poll, so the first poll is one interval after the code
            // is shown.
            delay(intervalMs)
            val poll = try {
                withContext(Dispatchers.IO) { client.poll(start.deviceCode) }
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (_: Exception) {
                // A blip must not abandon a code the user is about to approve.
                intervalMs = (intervalMs + 2_000).coerceAtMost(MAX_POLL_INTERVAL_MS)
                continue
            }
            when (poll) {
                // Pending resets the interval to the server's value, undoing any earlier backoff.
                TvLinkPoll.Pending -> intervalMs = start.intervalSeconds * 1_000L
                TvLinkPoll.SlowDown -> intervalMs = (intervalMs + 2_000).coerceAtMost(MAX_POLL_INTERVAL_MS)
                is TvLinkPoll.Approved -> return poll
                TvLinkPoll.Expired -> return null
                TvLinkPoll.Denied -> {
                    mutableState.value = TvLinkState.Offline(
                        "Код отклонён на телефоне. Показываем новый…",
                    )
                    // Keeps the refusal message on screen before the next pass replaces it with
                    // Requesting.
                    delay(DENIED_PAUSE_MS)
                    return null
                }
            }
        }
        return null
    }

    /**
     * Parses the approved package and saves its config through [VpnProfileStore]; true once it
     * has been stored.
     */
    private suspend fun save(packageText: String): Boolean {
        val parsed = ConnectionCodeParser.parse(packageText)
        if (parsed !is ConnectionCodeParseResult.Success) return false
        val done = CompletableDeferred<Boolean>()
        withContext(Dispatchers.Main) {
            VpnProfileStore.save(parsed.config) { saved -> done.complete(saved) }
        }
        return done.await()
    }

    /**
     * Cosmetic label for the device list, at most 64 characters.
     */
    internal fun deviceName(): String {
        val make = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        // When MODEL already starts with MANUFACTURER, ignoring case, the maker is not repeated;
        // an empty maker also leaves the model alone.
        val readable = if (model.startsWith(make, ignoreCase = true)) model else "$make $model"
        return "Телевизор · ${readable.trim()}".take(64)
    }
}
