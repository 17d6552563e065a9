package com.cynotro.alfred.admin

import com.cynotro.alfred.data.AlfredSettings
import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.net.ApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The Admin view's state. Seeded from [AlfredSettings] at startup, so a stored card shows the Admin tab
 * before any network answer, and then confirmed or revised by the admin "me" check in [refreshMe].
 */
class AdminStore(
    private val api: AlfredApi,
    private val settings: AlfredSettings,
    private val scope: CoroutineScope,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    companion object {
        /** How long a confirmed admin check stays fresh. */
        const val ME_MAX_AGE_MS = 10 * 60 * 1000L

        private const val DEFAULT_RETRY_S = 30

        /** Error copy for panel loads made before the device is paired. */
        const val NOT_PAIRED = "Not paired — open Settings and paste a token."
    }

    /** One-shot signals for the UI. */
    private val _events = MutableSharedFlow<AdminEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<AdminEvent> = _events.asSharedFlow()

    /** Admin capability, seeded from the persisted card and confirmed by [refreshMe]. */
    private val _visibility = MutableStateFlow(
        if (settings.isPaired && settings.adminCapable) {
            AdminVisibility(isAdmin = true, features = settings.adminFeatures)
        } else {
            AdminVisibility()
        },
    )
    val visibility: StateFlow<AdminVisibility> = _visibility.asStateFlow()

    /** Offline and rate-limit state. */
    private val _gate = MutableStateFlow(AdminGate())
    val gate: StateFlow<AdminGate> = _gate.asStateFlow()

    private val _home = MutableStateFlow(Loadable<HomeResponse>())
    val home: StateFlow<Loadable<HomeResponse>> = _home.asStateFlow()

    private val _tools = MutableStateFlow(Loadable<AdminToolsResponse>())
    val tools: StateFlow<Loadable<AdminToolsResponse>> = _tools.asStateFlow()

    private val _devices = MutableStateFlow(Loadable<AdminDevicesResponse>())
    val devices: StateFlow<Loadable<AdminDevicesResponse>> = _devices.asStateFlow()

    private val _switches = MutableStateFlow(Loadable<AdminSettingsResponse>())
    val switches: StateFlow<Loadable<AdminSettingsResponse>> = _switches.asStateFlow()

    /** Recent unknown callers. */
    private val _unknownCalls = MutableStateFlow(Loadable<CallsPage>())
    val unknownCalls: StateFlow<Loadable<CallsPage>> = _unknownCalls.asStateFlow()

    private var rateLimitJob: Job? = null

    fun now(): Long = clock()

    /** Confirms admin capability, reusing a confirmed answer younger than [ME_MAX_AGE_MS] unless [force]
     *  is set. Failures other than 401/403/404 keep the current state. */
    suspend fun refreshMe(force: Boolean = false): AdminVisibility {
        // Unpaired means not admin. The timestamp is stamped and the stored card is cleared
        // through setVisibility.
        if (!settings.isPaired) return setVisibility(AdminVisibility(checkedAt = clock()))
        val current = _visibility.value
        val age = current.checkedAt?.let { clock() - it }
        // A cached answer counts only if a server confirmed it. The seeded card has confirmed =
        // false, so the first call always hits the network.
        if (!force && current.confirmed && age != null && age < ME_MAX_AGE_MS) {
            return current
        }
        // fromMe = true keeps track() from also acting on the 401/403 handled below.
        return when (val result = track(api.adminMe(), fromMe = true)) {
            is ApiResult.Ok -> {
                val body = result.value
                setVisibility(
                    AdminVisibility(
                        isAdmin = true,
                        features = body.features.toSet(),
                        confirmed = true,
                        clientId = body.client.id,
                        checkedAt = clock(),
                        me = body,
                    ),
                )
            }
            is ApiResult.Failure -> when (result.code) {
                401 -> setVisibility(unauthorized(result))
                // Paired but not an admin.
                403 -> setVisibility(
                    AdminVisibility(
                        confirmed = true,
                        clientId = AdminError.from(result).clientId,
                        checkedAt = clock(),
                    ),
                )
                // 404 = the route is missing, so the capability is absent.
                404 -> setVisibility(AdminVisibility(confirmed = true, deployed = false, checkedAt = clock()))
                // Any other failure says nothing about capability, so the current state survives.
                else -> current
            }
            // Offline or any other result: keep what we had.
            else -> current
        }
    }

    /** Clears admin capability and every loaded panel. */
    fun forget() {
        setVisibility(AdminVisibility())
        // Resetting the gate also removes rateLimitedUntil, so a running countdown finds no match
        // and does nothing.
        _gate.value = AdminGate()
        _home.value = Loadable()
        _tools.value = Loadable()
        _devices.value = Loadable()
        _switches.value = Loadable()
        _unknownCalls.value = Loadable()
    }

    /** Publishes visibility and persists the card in one step. */
    private fun setVisibility(next: AdminVisibility): AdminVisibility {
        _visibility.value = next
        // Persisting on every change keeps the next startup's seed in line with the last known
        // state.
        settings.adminCapable = next.isAdmin
        settings.adminFeatures = next.features
        return next
    }

    private fun unauthorized(result: ApiResult<*>): AdminVisibility = AdminVisibility(
        confirmed = true,
        unauthorized = true,
        detail = AdminError.from(result).message,
        checkedAt = clock(),
    )

    suspend fun loadHome() = load(_home) { api.adminHome() }

    suspend fun loadTools() = load(_tools) { api.adminTools() }

    suspend fun loadDevices() = load(_devices) { api.adminDevices() }

    suspend fun loadSwitches() = load(_switches) { api.adminSettings() }

    /** Loads one panel; without a pairing it ends in an error instead of making a request. */
    private suspend fun <T> load(
        flow: MutableStateFlow<Loadable<T>>,
        fetch: suspend () -> ApiResult<T>,
    ) {
        if (!settings.isPaired) {
            flow.value = Loadable(error = AdminError(AdminError.Kind.UNAUTHORIZED, NOT_PAIRED))
            return
        }
        // The previous value stays visible while loading. On failure it is kept alongside the
        // error.
        flow.value = flow.value.copy(loading = true)
        when (val result = track(fetch())) {
            is ApiResult.Ok -> flow.value = Loadable(value = result.value)
            else -> flow.value = flow.value.copy(loading = false, error = AdminError.from(result))
        }
    }

    /** Fetches the most recent unknown callers. */
    suspend fun loadUnknownCalls(limit: Int = 5) {
        if (!settings.isPaired) {
            _unknownCalls.value = Loadable(error = AdminError(AdminError.Kind.UNAUTHORIZED, NOT_PAIRED))
            return
        }
        _unknownCalls.value = _unknownCalls.value.copy(loading = true)
        when (val result = track(api.adminCalls(limit, unknownOnly = true))) {
            is ApiResult.Ok -> _unknownCalls.value = Loadable(CallsPage(result.value.calls))
            else -> _unknownCalls.value = _unknownCalls.value.copy(loading = false, error = AdminError.from(result))
        }
    }

    // region Mutations -- each returns an outcome for the caller to render

    /** Adds a person, then refreshes the unknown-call list. */
    suspend fun createPerson(body: JsonObject): AdminOutcome<AdminCallerDetail> =
        mutate({ api.adminCreateCaller(body) }) {
            loadUnknownCalls()
            AdminOutcome.Ok(it, "Added ${it.displayName}")
        }

    /** Adds the number of a call to an existing caller, then refreshes the unknown-call list. */
    suspend fun fixNumber(
        callerId: Int,
        callId: Int,
        confirm: String? = null,
    ): AdminOutcome<AdminCallerDetail> = mutate({ api.adminAddIdentityFromCall(callerId, callId, confirm) }) {
        loadUnknownCalls()
        AdminOutcome.Ok(it, "Added a number to ${it.displayName}")
    }

    suspend fun revokeDevice(id: Int, confirm: String? = null): AdminOutcome<AdminDeviceRevokedResponse> =
        mutate({ api.adminRevokeDevice(id, confirm) }) {
            // After this device is revoked it is not reloaded, and visibility moves to rejected
            // instead.
            if (it.device.isThisDevice) {
                // Revoking this device leaves it without a valid pairing.
                setVisibility(
                    AdminVisibility(
                        confirmed = true,
                        unauthorized = true,
                        detail = AdminText.REPAIR,
                        checkedAt = clock(),
                    ),
                )
            } else {
                // Reload so the revoked row leaves the panel.
                loadDevices()
            }
            AdminOutcome.Ok(it, it.summary)
        }

    /** Writes one setting and publishes the settings the server returns. */
    suspend fun setSwitch(key: String, value: JsonElement): AdminOutcome<AdminSettingsResponse> =
        mutate({ api.adminPatchSettings(JsonObject(mapOf(key to value))) }) {
            // The server's returned settings replace the panel, not a local edit of the one key.
            _switches.value = Loadable(value = it)
            AdminOutcome.Ok(it, null)
        }

    /** Shared mutation shape: success runs [onOk]; a failure becomes a confirm request or a failed outcome. */
    private suspend fun <A, T> mutate(call: suspend () -> ApiResult<A>, onOk: suspend (A) -> AdminOutcome<T>): AdminOutcome<T> {
        val result = track(call())
        // Offline and every other non-Ok result go to outcomeFor, so onOk runs only on success.
        if (result !is ApiResult.Ok) return outcomeFor(result)
        return onOk(result.value)
    }

    private fun outcomeFor(result: ApiResult<*>): AdminOutcome<Nothing> {
        val error = AdminError.from(result)
        val phrase = error.expectedConfirm
        // A confirm prompt needs both the flag and a phrase. A flag without a phrase ends as
        // Failed.
        return if (error.needsConfirm && phrase != null) {
            AdminOutcome.NeedsConfirm(phrase, error.message, error.dialog)
        } else {
            AdminOutcome.Failed(error)
        }
    }

    // endregion

    /** Updates the offline and rate-limit gate from a result and, outside [refreshMe] ([fromMe] = false),
     *  reacts to 401 and `not_admin` 403 answers. */
    private fun <T> track(result: ApiResult<T>, fromMe: Boolean = false): ApiResult<T> {
        when (result) {
            is ApiResult.Offline -> _gate.value = _gate.value.copy(offline = true)
            is ApiResult.Failure -> {
                // A Failure means the server answered, so the device is not offline.
                _gate.value = _gate.value.copy(offline = false)
                when (result.code) {
                    // Calls from refreshMe (fromMe = true) skip this because refreshMe maps 401
                    // and 403 itself. Otherwise visibility would be set twice and LostAdmin could
                    // fire from the capability check.
                    401 -> if (!fromMe) setVisibility(unauthorized(result))
                    // Only a 403 tagged "not_admin" demotes. Other 403 answers leave visibility as
                    // it is.
                    403 -> if (!fromMe && result.error == "not_admin") {
                        val wasAdmin = _visibility.value.isAdmin
                        setVisibility(
                            AdminVisibility(
                                confirmed = true,
                                clientId = AdminError.from(result).clientId,
                                checkedAt = clock(),
                            ),
                        )
                        // Fires only on a real loss of admin. tryEmit does not suspend, so the
                        // event is dropped if no collector is subscribed or the four-slot buffer
                        // is full.
                        if (wasAdmin) _events.tryEmit(AdminEvent.LostAdmin)
                    }
                    // A 429 without a retry time blocks actions for DEFAULT_RETRY_S seconds.
                    429 -> closeGateFor(
                        seconds = AdminError.from(result).retryAfterS ?: DEFAULT_RETRY_S,
                    )
                }
            }
            else -> _gate.value = _gate.value.copy(offline = false)
        }
        return result
    }

    /** Blocks actions for [seconds], then reopens. A newer 429 supersedes the countdown in flight. */
    private fun closeGateFor(seconds: Int) {
        // Deadline in epoch milliseconds. With the 30 s default and a clock at 1,000,000 it is
        // 1,030,000, and a retry answer of 5 s gives 1,005,000.
        val until = clock() + seconds * 1_000L
        _gate.value = _gate.value.copy(rateLimitedUntil = until)
        // Stops the previous countdown so only one job reopens the gate.
        rateLimitJob?.cancel()
        rateLimitJob = scope.launch {
            delay(seconds * 1_000L)
            // Only the 429 that opened this countdown may close it.
            if (_gate.value.rateLimitedUntil == until) _gate.value = _gate.value.copy(rateLimitedUntil = null)
        }
    }

    /** Seeds the panels from canned responses, without a backend. */
    internal fun seed(
        me: AdminMe? = null,
        home: HomeResponse? = null,
        tools: AdminToolsResponse? = null,
        devices: AdminDevicesResponse? = null,
        switches: AdminSettingsResponse? = null,
        calls: CallsResponse? = null,
    ) {
        me?.let {
            setVisibility(
                AdminVisibility(
                    isAdmin = true,
                    features = it.features.toSet(),
                    confirmed = true,
                    clientId = it.client.id,
                    checkedAt = clock(),
                    me = it,
                ),
            )
        }
        home?.let { _home.value = Loadable(value = it) }
        tools?.let { _tools.value = Loadable(value = it) }
        devices?.let { _devices.value = Loadable(value = it) }
        switches?.let { _switches.value = Loadable(value = it) }
        // Keeps the same shape as loadUnknownCalls: unknown callers only, at most its default
        // limit of 5.
        calls?.let { page -> _unknownCalls.value = Loadable(CallsPage(page.calls.filter { !it.known }.take(5))) }
    }

}
