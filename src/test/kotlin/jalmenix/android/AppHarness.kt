package jalmenix.android

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import jalmenix.contract.AuthRequest
import jalmenix.contract.AuthResponse
import jalmenix.contract.Command
import jalmenix.contract.CommandResult
import jalmenix.contract.Dashboard
import jalmenix.contract.Operation
import jalmenix.contract.wireJson
import jalmenix.stubs.AndroidKeyStoreStandIn
import jalmenix.stubs.Backend
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import kotlinx.serialization.KSerializer
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement

/** The app from its start, with the stand-in backend at BuildConfig.API_URL and a person's taps. */
abstract class AppHarness {
    /** The stand-in's clock: a test moves it to let deadlines, sales and access tokens run out. */
    var now = System.currentTimeMillis()
    val backend = Backend { now }
    val port = URI(BuildConfig.API_URL).port
    /** Photo uploads the stand-in got, and the number of the one refused with 503 (none by default). */
    var uploads = 0
    var failedUpload = 0
    var down = false
    /** Every call to the stand-in waits until this opens. */
    var hold = CountDownLatch(0)

    @get:Rule(order = 0)
    val standIn = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val url = URI(BuildConfig.API_URL)
                check(url.host == "127.0.0.1") { "Build with -Dapi.url=http://127.0.0.1:<port> (see README)" }
                AndroidKeyStoreStandIn.install()
                val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
                server.createContext("/v1/") { exchange ->
                    hold.await()
                    // A backend out of reach: the connection closes with no answer.
                    if (down) return@createContext exchange.close()
                    if (exchange.requestMethod == "POST" && exchange.requestURI.path == "/v1/photos" && ++uploads == failedUpload) {
                        exchange.sendResponseHeaders(503, -1)
                        exchange.close()
                    } else {
                        backend.handle(exchange)
                    }
                }
                server.start()
                try { base.evaluate() } finally { server.stop(0) }
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    val app get() = compose.activity.application as JalmenixApplication

    fun texts(): List<String> = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.map { it.text } }

    /** Waits for [condition]; on a timeout the texts on screen tell what was there instead. */
    fun until(what: String, condition: () -> Boolean) {
        try {
            // The main looper runs too, for work that no composition waits on.
            compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
        } catch (timeout: androidx.compose.ui.test.ComposeTimeoutException) {
            throw AssertionError("$what; on screen: ${texts()}", timeout)
        }
    }

    fun see(text: String) = until("no «$text»") {
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun gone(text: String) = until("still «$text»") {
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    fun visible(node: SemanticsNodeInteraction) = node.apply { runCatching { performScrollTo() } }

    /** Taps the first enabled control that [matcher] finds. */
    fun tap(matcher: SemanticsMatcher, what: String) {
        val control = matcher and hasClickAction() and isEnabled()
        until("no control «$what»") { compose.onAllNodes(control).fetchSemanticsNodes().isNotEmpty() }
        visible(compose.onAllNodes(control)[0]).performClick()
        compose.waitForIdle()
    }

    fun tap(text: String) = tap(hasText(text), text)

    fun tapDescribed(description: String) = tap(hasContentDescription(description), description)

    /** Pull to refresh, as a person drags the page down. */
    fun pull(wait: Boolean = true) {
        compose.onAllNodes(hasScrollAction())[0].performTouchInput { swipeDown(startY = top + 10f, endY = bottom, durationMillis = 600) }
        if (wait) until("still refreshing") { !app.client.screen.value.busy }
    }

    fun type(label: String, value: String) {
        see(label)
        visible(compose.onAllNodes(hasText(label) and hasSetTextAction())[0]).performTextReplacement(value)
    }

    /** The first text on screen that matches [pattern]. */
    fun find(pattern: Regex): MatchResult {
        until("no $pattern") { texts().any { pattern.containsMatchIn(it) } }
        return texts().firstNotNullOf { pattern.find(it) }
    }

    /** Answers the system picker opened by the last tap with [count] small JPEG photos. */
    fun pickPhotos(count: Int) {
        val activity = shadowOf(compose.activity)
        val started = activity.nextStartedActivityForResult
        val uris = (1..count).map { Uri.parse("content://photos/picked/$it") }
        uris.forEach { shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(jpeg())) }
        val data = Intent().apply {
            clipData = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        compose.runOnIdle { activity.receiveResult(started.intent, Activity.RESULT_OK, data) }
        compose.waitForIdle()
    }

    fun jpeg(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    /** Another family member's phone, talking to the stand-in directly. */
    inner class Phone(kind: String, value: String) {
        private val http = HttpClient.newHttpClient()
        private val access: String

        init {
            val code = if (kind == "verify") call("/auth", AuthRequest("email", value), AuthRequest.serializer(), AuthResponse.serializer()).demoCode.orEmpty() else ""
            access = call("/auth", AuthRequest(kind, value, code), AuthRequest.serializer(), AuthResponse.serializer()).access
        }

        private fun <I, O> call(path: String, body: I, input: KSerializer<I>, output: KSerializer<O>, key: String? = null): O {
            val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/v1$path"))
                .POST(HttpRequest.BodyPublishers.ofString(wireJson.encodeToString(input, body)))
                .apply { if (key != null) header("Authorization", "Bearer $access").header("Idempotency-Key", key) }
                .build()
            val response = http.send(request, HttpResponse.BodyHandlers.ofString())
            check(response.statusCode() == 200) { response.body() }
            return wireJson.decodeFromString(output, response.body())
        }

        fun dashboard(): Dashboard {
            val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/v1/dashboard")).header("Authorization", "Bearer $access").build()
            return wireJson.decodeFromString(Dashboard.serializer(), http.send(request, HttpResponse.BodyHandlers.ofString()).body())
        }

        fun command(operation: Operation, id: String? = null, vararg fields: Pair<String, String>): CommandResult =
            call("/command", Command(operation, id, fields.toMap()), Command.serializer(), CommandResult.serializer(), UUID.randomUUID().toString())
    }

    fun parentPhone(email: String = "mama@example.com") = Phone("verify", email)

    /** The parent's phone makes the family; the results hold each child's id and invitation code. */
    fun family(vararg children: String): Pair<Phone, List<CommandResult>> {
        val parent = parentPhone()
        val first = parent.command(Operation.FAMILY_CREATE, null, "name" to "Ивановы", "child" to children.first())
        return parent to listOf(first) + children.drop(1).map { parent.command(Operation.CHILD_ADD, null, "name" to it) }
    }

    /** A one-time sign-in code for a member, issued on the parent's phone. */
    fun Phone.code(member: CommandResult) = command(Operation.CHILD_INVITE, member.id).invitation!!

    fun childPhone(parent: Phone, member: CommandResult) = Phone("invite", parent.code(member))

    /** A task the parent posts and the child takes and submits, ready for review. */
    fun submitted(parent: Phone, child: Phone, title: String, amount: Int): String {
        val task = parent.command(Operation.TASK_CREATE, null, "title" to title, "amount" to "$amount", "mode" to "one").id!!
        child.command(Operation.TASK_CLAIM, task)
        child.command(Operation.TASK_SUBMIT, task, "comment" to "Сделано")
        return task
    }

    /** Coins for a child: a task submitted and approved. */
    fun earn(parent: Phone, child: Phone, amount: Int) {
        parent.command(Operation.TASK_APPROVE, submitted(parent, child, "Заработать $amount", amount))
    }

    fun signInParent(email: String = "mama@example.com") {
        tap("Я родитель")
        type("Электронная почта", email)
        tap("Получить код")
        val code = find(Regex("Код для локального запуска: (\\d{6})")).groupValues[1]
        type("Код", code)
        tap("Войти")
    }

    /** The app started anew in the same storage, as after the process was killed. */
    fun restart(): JalmenixApplication = JalmenixApplication().also {
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java).apply { isAccessible = true }.invoke(it, app.baseContext)
    }

    fun invitation(): String = find(Regex("^\\d{8}$")).value

    fun logout() {
        // The profile: a button, or the name on the task board.
        tap(hasText("Профиль") or hasContentDescription("Личный кабинет", substring = true), "Профиль")
        tap("Выйти")
        see("Я родитель")
    }

    fun join(code: String) {
        tap("У меня есть код")
        type("Код приглашения", code)
        tap("Подключиться")
    }
}
