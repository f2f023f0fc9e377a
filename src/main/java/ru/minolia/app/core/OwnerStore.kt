package ru.minolia.app.core

import android.content.Context
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide Owner Console state. Screens only read these StateFlow values;
 * network work is started by initialize(context) and by this object's own
 * importKey/forget/refresh/issue/rules/TV-approval actions, all of which run
 * on a single shared worker thread.
 */
object OwnerStore {
    private val mutableState = MutableStateFlow<OwnerState>(OwnerState.Loading)
    val state: StateFlow<OwnerState> = mutableState.asStateFlow()
    private val mutableIssued = MutableStateFlow<IssuedDeviceKey?>(null)
    val issued: StateFlow<IssuedDeviceKey?> = mutableIssued.asStateFlow()
    private val mutableBusy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = mutableBusy.asStateFlow()
    private val mutableRules = MutableStateFlow<OwnerRules?>(null)
    val rules: StateFlow<OwnerRules?> = mutableRules.asStateFlow()
    private val mutableRulesMessage = MutableStateFlow<String?>(null)
    val rulesMessage: StateFlow<String?> = mutableRulesMessage.asStateFlow()
    private val mutableTvApprove = MutableStateFlow<TvApproveState>(TvApproveState.Idle)
    val tvApprove: StateFlow<TvApproveState> = mutableTvApprove.asStateFlow()

    private val mutablePendingTvCode = MutableStateFlow<String?>(null)
    /** Non-null = a normalized TV code offered from outside the Owner screen
     *  that hasn't been picked up yet. Cleared by consumePendingTvCode(). */
    val pendingTvCode: StateFlow<String?> = mutablePendingTvCode.asStateFlow()

    /** One worker for every blocking network call: serialized (so refresh after
     *  import can never race a concurrent list), and off the main thread. */
    private val worker = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "lim-owner-store") }

    /** Last loaded key; read only on the worker thread after publication. */
    @Volatile private var key: OwnerKey? = null

    @Volatile private var repository: OwnerKeyRepository? = null

    /** Loads the saved key and runs the initial overview fetch. Safe to call
     *  on every process start; only the first call does any work. */
    @Synchronized
    fun initialize(context: Context) {
        // The repository is assigned before the worker job is queued, and the method is
        // synchronized, so a second call returns here even while the first load is still running.
        if (repository != null) return
        val appContext = context.applicationContext
        val repo = OwnerKeyRepository(appContext)
        repository = repo
        worker.execute {
            // A key that fails to load is treated the same as no saved key.
            key = runCatching { repo.load() }.getOrNull()
            // Ready with no overview and refreshing set shows the loading state until the first
            // fetch finishes.
            mutableState.value = if (key == null) OwnerState.NoKey else OwnerState.Ready(null, true, null)
            if (key != null) refreshOnWorker()
        }
    }

    /** True when the pasted text parsed as an owner key and was accepted. */
    fun importKey(text: String): Boolean {
        // Parsing comes first, so malformed text returns false and never reaches storage. Calling
        // this before initialize also returns false.
        val parsed = OwnerKeyParser.parse(text) ?: return false
        val repo = repository ?: return false
        worker.execute {
            // A failed save is ignored, so the key still works for this process but may be gone
            // after a restart.
            runCatching { repo.save(text) }
            key = parsed
            mutableState.value = OwnerState.Ready(null, true, null)
            refreshOnWorker()
        }
        return true
    }

    fun forget() {
        worker.execute {
            repository?.forget()
            key = null
            mutableIssued.value = null
            mutableState.value = OwnerState.NoKey
        }
    }

    fun refresh() {
        // Keep the cached overview visible while a manual refresh runs.
        (mutableState.value as? OwnerState.Ready)?.let { mutableState.value = it.copy(refreshing = true) }
        worker.execute { refreshOnWorker() }
    }

    fun issue(kind: OwnerDeviceKind, name: String, lan: Boolean) {
        mutate { client -> mutableIssued.value = client.issue(deviceName(kind, name), lan) }
    }

    fun loadRules() = rulesAction { client -> mutableRules.value = client.rules() }

    fun saveRules(update: OwnerRulesUpdate) = rulesAction { client ->
        mutableRules.value = client.saveRules(update)
        mutableRulesMessage.value = null
    }

    fun refreshRuleLists() = rulesAction { client ->
        client.refreshRuleLists()
        mutableRules.value = client.rules()
    }

    fun clearRulesMessage() { mutableRulesMessage.value = null }

    /** Owner-facing text for every rules/list failure. */
    internal fun rulesErrorText(reason: OwnerApiError): String = when (reason) {
        OwnerApiError.UNAUTHORIZED -> "Ключ администратора больше не действует."
        OwnerApiError.RATE_LIMITED -> "Слишком много попыток. Подождите 10 минут."
        OwnerApiError.NETWORK -> "Нет связи с сервером. Изменения не сохранены."
        OwnerApiError.INVALID_RULES -> "Сервер не принял правила. Проверьте записи."
        else -> "Сервер не смог сохранить правила. Повторите позже."
    }

    private fun rulesAction(action: (OwnerApiClient) -> Unit) {
        // Without a key, nothing is queued and busy stays false.
        val current = key ?: return
        mutableBusy.value = true
        worker.execute {
            try {
                action(OwnerApiClient(current))
            } catch (error: OwnerApiException) {
                // The server's own detail text wins over the generic message for the reason.
                mutableRulesMessage.value = error.detail ?: rulesErrorText(error.reason)
            } finally {
                mutableBusy.value = false
            }
        }
    }

    /** Stores the offered TV code in normalized form (null when malformed). */
    fun offerTvCode(code: String) {
        // A malformed code stores null, which also drops any earlier pending code.
        mutablePendingTvCode.value = TvCode.normalize(code)
        // A stale Done/Failed from a previous code must not render over the
        // new prefilled one.
        mutableTvApprove.value = TvApproveState.Idle
    }

    /** Returns the pending code and clears it, so a second reader does not
     *  see it again. */
    fun consumePendingTvCode(): String? {
        // Returns null when nothing is pending.
        val code = mutablePendingTvCode.value
        mutablePendingTvCode.value = null
        return code
    }

    /**
     * The operator typed the code read off the TV screen.
     * A bad code never reaches the network; every failure is reported in
     * owner-facing Russian. On success the device list is refreshed so the new
     * TV box shows up in it.
     */
    fun approveTv(code: String, name: String?) {
        val normalized = TvCode.normalize(code)
        if (normalized == null) {
            mutableTvApprove.value = TvApproveState.Failed("Код — это 8 цифр с экрана телевизора.")
            return
        }
        // A valid code with no key loaded leaves the state unchanged and sends nothing.
        val current = key ?: return
        mutableTvApprove.value = TvApproveState.Working
        worker.execute {
            try {
                val device = OwnerApiClient(current).approveTv(normalized, name)
                mutableTvApprove.value = TvApproveState.Done(device)
            } catch (error: OwnerApiException) {
                mutableTvApprove.value = TvApproveState.Failed(tvApproveErrorText(error.reason))
                // Skips the device-list refresh below when approval failed.
                return@execute
            } catch (_: Exception) {
                mutableTvApprove.value = TvApproveState.Failed(tvApproveErrorText(OwnerApiError.SERVER))
                return@execute
            }
            // Refresh the device list on the same (already-serialized)
            // worker, so the new TV box shows up in it.
            refreshOnWorker()
        }
    }

    fun resetTvApprove() { mutableTvApprove.value = TvApproveState.Idle }

    internal fun tvApproveErrorText(reason: OwnerApiError): String = when (reason) {
        OwnerApiError.UNAUTHORIZED -> "Ключ администратора больше не действует."
        OwnerApiError.RATE_LIMITED -> "Слишком много попыток. Подождите 10 минут."
        OwnerApiError.NETWORK -> "Нет связи с сервером. Проверьте интернет."
        OwnerApiError.TV_CODE_NOT_FOUND -> "Код не найден или истёк. Проверьте цифры на экране телевизора — он сам покажет новый код."
        OwnerApiError.INVALID_NAME -> "Название не подошло: до 64 символов."
        OwnerApiError.TOO_MANY_DEVICES -> "Достигнут лимит устройств — отзовите ненужные."
        else -> "Сервер не смог подключить телевизор. Повторите позже."
    }

    fun revoke(id: String) = mutate { client -> client.revoke(id) }
    fun reconnect(id: String) = mutate { client -> client.reconnect(id) }
    fun clearIssued() { mutableIssued.value = null }

    /** Device name from the chosen kind + optional free text. Blank text →
     *  "<Prefix>". Free text that does not itself start with the prefix gets
     *  it prepended ("<Prefix> · text"), so the chosen kind is never dropped.
     *  Capped to 64 characters. */
    internal fun deviceName(kind: OwnerDeviceKind, name: String): String {
        val trimmed = name.trim()
        val base = trimmed.ifEmpty { kind.prefix }
        // For example, with prefix "P", the name "  p box " is kept as "p box" (case ignored), and
        // "Kitchen" becomes "P · Kitchen". The 64-character cut is applied after prefixing, so
        // long free text is shortened but the prefix stays.
        val named = if (base.startsWith(kind.prefix, ignoreCase = true)) base else "${kind.prefix} · $base"
        return named.take(64)
    }

    private fun mutate(action: (OwnerApiClient) -> Unit) {
        val current = key ?: return
        mutableBusy.value = true
        worker.execute {
            try {
                action(OwnerApiClient(current))
                // The list is refetched only after the action succeeds. A failure keeps the old
                // overview and only sets the error.
                refreshOnWorker()
            } catch (error: OwnerApiException) {
                publishError(error.reason)
            } finally {
                // Busy is cleared on success and on failure alike.
                mutableBusy.value = false
            }
        }
    }

    private fun refreshOnWorker() {
        val current = key
        if (current == null) {
            mutableState.value = OwnerState.NoKey
            return
        }
        try {
            // A successful fetch clears both the refreshing flag and any earlier error.
            mutableState.value = OwnerState.Ready(OwnerApiClient(current).overview(), false, null)
        } catch (error: OwnerApiException) {
            publishError(error.reason)
        }
    }

    /** Keeps the last overview on screen so a transient failure never wipes the list. */
    private fun publishError(reason: OwnerApiError) {
        val previous = mutableState.value as? OwnerState.Ready
        // With no earlier overview (Loading or NoKey), this yields Ready with a null overview plus
        // the error.
        mutableState.value = OwnerState.Ready(previous?.overview, false, reason)
    }
}
