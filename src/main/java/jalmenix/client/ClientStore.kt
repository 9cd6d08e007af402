/*
 * Keeps the client's session state, turns UI actions into authorized HTTP calls and publishes a
 * rebuilt Screen after each change. Taps enter through tapWithPhotos, which either changes route
 * and selection locally or runs a suspend block through perform, guarded by the busy flag. Every
 * network call goes through authorized, which refreshes the access token from the stored refresh
 * token when access is empty or a request returns 401, then retries once. Commands carry an
 * Idempotency-Key, and submit keeps a Pending record so a retried submission reuses its uploaded
 * photo IDs and its key. After load fetches the dashboard, it applies any remembered notification
 * link and starts push registration; render must run after state changes to emit a new Screen.
 */
package jalmenix.client

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import jalmenix.contract.AuthRequest
import jalmenix.contract.AuthResponse
import jalmenix.contract.Command
import jalmenix.contract.CommandResult
import jalmenix.contract.Dashboard
import jalmenix.contract.Failure
import jalmenix.contract.Operation
import jalmenix.contract.PhotoReference
import jalmenix.contract.wireJson
import jalmenix.design.PaperRole

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Owns ephemeral session, stable command identity, and photo upload recovery. */
@OptIn(ExperimentalEncodingApi::class, ExperimentalUuidApi::class)
class ClientStore(
    private val endpoint: String,
    private val tokens: TokenStore
) {
    /**
     * Closed by dispose together with the scope.
     */
    internal val http = platformClient()
    /**
     * Launched coroutines run on the main dispatcher, and SupervisorJob keeps one failing child
     * from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Empty means no access token yet, so authorized rotates before the first request.
     */
    private var access = ""
    /**
     * Null until the first successful load and again after resetSession; registerPush and
     * refreshPush check it.
     */
    private var dashboard: Dashboard? = null
    /**
     * With selection, this forms the screen identity; while it is "start", load moves to "tasks".
     */
    private var route = "start"
    private var selection = ""
    internal var email = ""
    /**
     * Set by perform; while true, tapWithPhotos and perform ignore new calls.
     */
    internal var busy = false
    internal var message = ""
    internal var messagePaper = PaperRole.NOTE
    /**
     * Survives a failed submit and is cleared only after its command succeeds or by resetSession.
     */
    private var pending: Pending? = null
    /**
     * Set by the "buy" action from the matching reward, or null when no reward has that id.
     */
    internal var price: Int? = null
    /** Invitation returned by the last command. */
    private var lastInvite: String? = null
    /** The newest native push platform and token. */
    private var nativePush: Pair<String, String>? = null
    /**
     * Last pair sent successfully; comparing it with nativePush skips duplicate registrations, and
     * resetSession clears it so the next session registers again.
     */
    private var registeredPush: Pair<String, String>? = null
    /**
     * Serializes refreshPush launches so two overlapping loads cannot both send the same
     * registration.
     */
    private val pushRegistration = Mutex()
    /**
     * Held by rotate so only one refresh request runs at a time.
     */
    private val rotation = Mutex()
    /** Gift recipient and amount selected by the current child/amount page. */
    private var gift: Map<String, String> = emptyMap()
    /** True while a sign-in code is being requested. */
    private var sendingCode = false
    internal var showLoading = false
    /**
     * Placeholder value, replaced by the render call in init.
     */
    private val mutableScreen = MutableStateFlow(Screen("Котики"))
    val screen: StateFlow<Screen> = mutableScreen.asStateFlow()

    /**
     * With a stored refresh token, the first load runs with initial=true, which moves to "tasks"
     * unless the family is missing.
     */
    init {
        render()
        val restored = tokens.read()
        if (restored != null) perform { load(true) }
    }

    /**
     * A StateFlow collector gets the current screen first, so the observer is called at once; the
     * returned Observation wraps the collecting job.
     */
    fun observe(observer: (Screen) -> Unit): Observation =
        Observation(scope.launch { screen.collect(ScreenCollector(observer)) })

    /**
     * Without a stored refresh token this does nothing; while busy, perform drops the load.
     */
    fun refresh() {
        if (tokens.read() != null) perform { load() }
    }

    /**
     * Once the scope is cancelled, later launches on it do not run, so the store cannot be reused.
     */
    fun dispose() {
        scope.cancel()
        http.close()
    }

    /** A pressed local notification does not bypass state: remember the explicit item target. */
    fun openNotification(target: String, item: String) {
        // Unknown targets are dropped; the link is kept until the next successful load applies it,
        // even if this refresh is ignored because the store is busy.
        if (target !in setOf("task", "reward", "purchase", "wallet")) return
        pendingLink = target to item
        refresh()
    }

    private var pendingLink: Pair<String, String>? = null

    fun registerPush(platform: String, token: String) {
        nativePush = platform to token
        // While busy or before any dashboard exists, the token is only stored; load calls
        // refreshPush later.
        if (!busy && dashboard != null) refreshPush()
    }

    /** Loads a photograph through a signed grant; completes with null on any failure. */
    fun photograph(id: String, completion: (ByteArray?) -> Unit): Observation =
        Observation(scope.launch {
            // The grant is fetched with bearer auth and 401 retry, but the photo GET sends only
            // the grant as a query parameter.
            val bytes = try {
                val grant = authorized { token -> fetchPhotoGrant(id, token) }
                val response = http.get(url("/photos/$id")) { parameter("grant", grant.grant) }
                if (response.status.isSuccess()) response.body<ByteArray>() else null
            } catch (cancellation: CancellationException) {
                // Rethrown so cancelling the Observation stops the job without calling completion.
                throw cancellation
            } catch (_: Exception) {
                null
            }
            // Called on the main dispatcher, with null for a non-success status or any other
            // exception.
            completion(bytes)
        })

    fun tap(action: UiAction, values: Map<String, String>, photo: String?) {
        tapWithPhotos(action, values, listOfNotNull(photo))
    }

    fun tapWithPhotos(action: UiAction, values: Map<String, String>, photos: List<String>) {
        // Ignores all taps while a request runs; otherwise any earlier message is cleared before
        // the action.
        if (busy) return
        message = ""
        messagePaper = PaperRole.NOTE
        when (action.key) {
            "refresh" -> refresh()
            "authEmail" -> requestCode(values["email"] ?: "")
            // A code sign-in sends the requested e-mail with its code; an invitation sends the code.
            "authInvite", "authVerify" -> perform { signInWithCode(action, values) }
            "authResend" -> requestCode(email)
            "logout" -> perform { authorized { token -> logout(token) }; resetSession() }
            "giftConfirm" -> {
                val recipient = values["recipient"].orEmpty()
                val amount = values["amount"]?.toIntOrNull()
                // The recipient must be a child member other than the signed-in profile, and the
                // amount must be between 1 and the balance (0 without a profile). Example: with
                // balance 50, "50" passes, while "51", "0" and "abc" fail.
                val child = dashboard?.members?.firstOrNull { it.id == recipient && it.role == "child" && it.id != dashboard?.profile?.id }
                if (child == null || amount == null || amount <= 0 || amount > (dashboard?.profile?.balance ?: 0)) {
                    message = "Выбери ребёнка и сумму в пределах баланса."
                    messagePaper = PaperRole.WARN
                } else {
                    // Stored as strings for buildScreen; the review page keeps the current
                    // selection.
                    gift = mapOf("recipient" to recipient, "amount" to amount.toString())
                    move("giftReview", selection)
                }
            }
            "event" -> perform {
                // An unknown event id returns without a request. Marking it read uses a fresh
                // random key, then load opens the event's target through pendingLink.
                val event = dashboard?.events?.firstOrNull { it.id == action.id } ?: return@perform
                send(Command(Operation.EVENT_READ, event.id), Uuid.random().toString())
                pendingLink = event.target to event.item
                load()
            }
            "buy" -> {
                price = dashboard?.rewards?.firstOrNull { it.id == action.id }?.price
                move("buy", action.id)
            }
            else -> if (action.key.startsWith("do:")) perform { submit(action, values, photos) } else move(action.key, action.id)
        }
        render()
    }

    private fun requestCode(address: String) {
        // The trimmed address is stored even when blank, so the email field keeps showing what was
        // typed.
        val normalized = address.trim()
        email = normalized
        if (normalized.isBlank()) {
            message = "Укажи email."
            messagePaper = PaperRole.BAD
            render()
            return
        }
        // Moves to the code page before the request, so it shows with sendingCode set while the
        // code is sent.
        move("verify")
        sendingCode = true
        message = "Отправляем код на $normalized"
        perform {
            try {
                val response = auth(AuthRequest("email", email))
                // A local server returns the code directly in the response.
                message = response.demoCode?.let { "Код для локального запуска: $it" } ?: "Код отправлен на $email"
            } catch (failure: ApiException) {
                // A 400 returns the user to the email page; rethrowing lets perform's extension
                // report the failure.
                if (failure.status == 400) move("email")
                throw failure
            } finally {
                sendingCode = false
            }
        }
    }

    /** One pending record reuses both photo IDs and command key for every retry before success. */
    private suspend fun submit(action: UiAction, values: Map<String, String>, photos: List<String>) {
        // Map plus lets a typed value override an action parameter with the same key.
        val fields = action.parameters + values
        val recovered = pending
        // The record is reused only when the action, merged fields and photo list all match.
        // Otherwise a new key and an empty upload list are used. Example: one of two photos
        // uploaded, then a failure; an identical retry uploads only the second.
        val current = if (recovered != null && recovered.action == action && recovered.fields == fields && recovered.photos == photos) {
            recovered
        } else {
            Pending(action, fields, photos, Uuid.random().toString())
        }
        pending = current
        val uploaded = current.uploaded.toMutableList()
        // Upload happens inside the same busy transaction and before the command.
        for (photo in photos.drop(uploaded.size)) {
            uploaded += authorized { token ->
                http.post(url("/photos")) {
                    bearerAuth(token)
                    contentType(ContentType.Image.JPEG)
                    setBody(Base64.decode(photo))
                }.decode<PhotoReference>()
            }.id
            // Saved after each upload, so a failure later still keeps the IDs uploaded so far.
            pending = current.copy(uploaded = uploaded.toList())
        }
        // The text after "do:" must match an Operation constant name exactly.
        val operation = Operation.valueOf(action.key.removePrefix("do:"))
        // TASK_SUBMIT sends all IDs comma-joined; any other operation sends one "photo", and
        // single() throws if more than one was uploaded.
        val photoParameters = when {
            uploaded.isEmpty() -> emptyMap()
            operation == Operation.TASK_SUBMIT -> mapOf("photos" to uploaded.joinToString(","))
            else -> mapOf("photo" to uploaded.single())
        }
        // An empty action id is sent as null.
        val command = Command(operation, action.id.ifEmpty { null }, fields + photoParameters)
        // The key is the pending record's, so every retry of this submission sends the same
        // Idempotency-Key.
        val result = send(command, current.key)
        pending = null
        // Overwritten after every successful command, becoming null when the result has no
        // invitation.
        lastInvite = result.invitation
        // PROFILE_EDIT and the else branch keep the current route.
        when (command.operation) {
            Operation.FAMILY_CREATE, Operation.CHILD_ADD, Operation.PARENT_INVITE, Operation.CHILD_INVITE -> move("invitation", result.id.orEmpty())
            Operation.TASK_CREATE, Operation.TASK_REMOVE -> move("tasks")
            Operation.TASK_EDIT, Operation.TASK_PRICE, Operation.TASK_PROMOTE, Operation.TASK_EXTEND, Operation.TASK_SUBMIT, Operation.TASK_REVISE, Operation.TASK_APPROVE, Operation.TASK_CLAIM, Operation.TASK_RELEASE -> move("task", result.id.orEmpty())
            Operation.REWARD_CREATE, Operation.REWARD_EDIT, Operation.REWARD_PUBLISH, Operation.DELIVER, Operation.REFUND -> move("shop")
            Operation.BUY -> move("purchase", result.id.orEmpty())
            Operation.GIFT -> move("wallet")
            Operation.PROFILE_EDIT -> {
                message = "Профиль сохранён."
                messagePaper = PaperRole.GOOD
            }
            Operation.INVITE_REVOKE -> move("family")
            else -> Unit
        }
        // The command has already succeeded; a failed reload only asks for a manual refresh.
        try {
            // Runs after navigation, so a missing family or a pending link can still override the
            // route chosen above.
            load()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            message = "Изменения сохранены. Потяни экран вниз, чтобы обновить данные."
            messagePaper = PaperRole.WARN
        }
    }

    private fun perform(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        // Renders before launching so the busy state shows immediately.
        render()
        // The extension shows the delayed loading indicator and the failure, then clears busy.
        scope.launch { performWithFeedback(block) }
    }

    /** Registers the native push token once per signed-in profile. */
    private fun refreshPush() {
        scope.launch {
            pushRegistration.withLock {
                // Stops when there is no token, no signed-in profile, or this exact pair is
                // already registered.
                val current = nativePush ?: return@withLock
                val sessionId = dashboard?.profile?.id ?: return@withLock
                if (registeredPush == current) return@withLock
                val (platform, token) = current
                try {
                    send(Command(Operation.PUSH_REGISTER, fields = mapOf("platform" to platform, "token" to token)), Uuid.random().toString())
                    // Recorded only if the same profile is still loaded, so a sign-out during the
                    // request leads to a new registration later.
                    if (dashboard?.profile?.id == sessionId) registeredPush = current
                } catch (cancellation: CancellationException) {
                    // Other failures are ignored; registeredPush stays unchanged, so the next load
                    // tries again.
                    throw cancellation
                } catch (_: Exception) {
                }
            }
        }
    }

    internal suspend fun load(initial: Boolean = false) {
        // If the request fails, the exception propagates and the previous dashboard and route
        // stay.
        dashboard = authorized { token -> http.get(url("/dashboard")) { bearerAuth(token) }.decode<Dashboard>() }
        when {
            // A missing family always leads to setup; otherwise the route changes only on the
            // initial load or from "start".
            dashboard?.family == null -> move("setup")
            initial || route == "start" -> move("tasks")
        }
        // Wallet links drop the item so render treats the wallet as the user's own; the link is
        // cleared once applied.
        pendingLink?.let { (target, item) -> move(target, if (target == "wallet") "" else item); pendingLink = null }
        // Registration runs in its own coroutine and is not awaited.
        if (nativePush != null) refreshPush()
    }

    private fun move(target: String, item: String = "") {
        route = target
        selection = item
    }

    internal fun render() {
        val section = when (route) {
            "taskTemplates", "taskFromTemplate", "task", "tasks", "taskEdit", "submission", "revision", "promo", "extend", "taskPrice", "taskRemove" -> "tasks"
            "shop", "rewardEdit", "buy", "reward", "purchase", "refund" -> "shop"
            "family", "member", "childAdd", "parentAdd", "invitation" -> "family"
            "wallet", "gift", "giftReview" -> {
                // The wallet counts as the wallet tab only for a non-parent viewing their own.
                // Example: a child with an empty selection gets "wallet", and a parent gets
                // "family".
                val own = selection.isEmpty() || selection == dashboard?.profile?.id
                if (own && dashboard?.profile?.role != "parent") "wallet" else "family"
            }
            else -> ""
        }
        val inputs = buildScreen(dashboard, route, selection, lastInvite, price, gift)
        mutableScreen.value = inputs.copy(
            fields = if (route == "email") inputs.fields.map { it.copy(value = email) } else inputs.fields,
            busy = busy,
            message = message,
            identity = "$route:$selection",
            activeTab = section,
            messagePaper = messagePaper,
            sendingCode = sendingCode,
            showLoading = showLoading
        )
    }

    /**
     * A 401 retry inside authorized reuses the same key, so the server sees one logical command.
     */
    private suspend fun send(command: Command, key: String): CommandResult =
        authorized { token ->
            http.post(url("/command")) {
                bearerAuth(token)
                header("Idempotency-Key", key)
                contentType(ContentType.Application.Json)
                setBody(wireJson.encodeToString(command))
            }.decode<CommandResult>()
        }

    /**
     * Sent without a bearer token; decode turns a non-success status into an ApiException.
     */
    internal suspend fun auth(request: AuthRequest): AuthResponse =
        http.post(url("/auth")) {
            contentType(ContentType.Application.Json)
            setBody(wireJson.encodeToString(request))
        }.decode<AuthResponse>()

    /**
     * The access token stays in memory only; the refresh token is persisted through TokenStore.
     */
    internal fun save(response: AuthResponse) {
        access = response.access
        tokens.write(response.refresh)
    }

    /**
     * nativePush is kept, so the next signed-in profile can register the same token.
     */
    private fun resetSession() {
        access = ""
        registeredPush = null
        tokens.write(null)
        dashboard = null
        pending = null
        pendingLink = null
        move("start")
    }

    /** Only one refresh can occur; another stale 401 under the mutex reuses its fresh access. */
    private suspend fun rotate(previous: String) {
        // Example: two calls both get 401 with token a; the first rotates to b, and the second
        // sees b, which differs from a, and returns to retry with b.
        rotation.withLock {
            if (access.isNotEmpty() && access != previous) return // A waiting peer already refreshed.
            // Without a stored refresh token the caller gets a 401 failure without a network call.
            val refresh = tokens.read() ?: throw ApiException(401, Failure("Войди снова."))
            try {
                save(auth(AuthRequest("refresh", refresh)))
            } catch (failure: ApiException) {
                // Only a 401 from the refresh clears the session; other failures keep the stored
                // refresh token.
                if (failure.status == 401) resetSession()
                throw failure
            }
        }
    }

    private suspend fun <T> authorized(request: suspend (String) -> T): T {
        // Empty access passes the check inside rotate, so a refresh always happens here.
        if (access.isEmpty()) rotate(access)
        val current = access
        return try {
            request(current)
        } catch (failure: ApiException) {
            // Non-401 failures propagate; a second 401 after the single retry also propagates
            // without another rotation.
            if (failure.status != 401) throw failure
            rotate(current) // If only an old peer rotated, the mutex returns immediately.
            request(access)
        }
    }

    /** Decodes a success body, or throws the server's failure with its status. */
    private suspend inline fun <reified T> HttpResponse.decode(): T {
        // The body is read before the status check so a failure body can be decoded; an unreadable
        // one becomes a generic Failure.
        val text = bodyAsText()
        if (!status.isSuccess()) {
            val failure = runCatching { wireJson.decodeFromString<Failure>(text) }
                .getOrElse { Failure("Сервис временно недоступен.") }
            throw ApiException(status.value, failure)
        }
        return wireJson.decodeFromString(text)
    }

    /**
     * Trailing slashes are trimmed first. Example: endpoint "x/" and path "/dashboard" give
     * "x/v1/dashboard".
     */
    internal fun url(path: String): String = endpoint.trimEnd('/') + "/v1" + path
}
