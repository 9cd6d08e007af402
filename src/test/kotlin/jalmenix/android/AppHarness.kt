package jalmenix.android

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import jalmenix.stubs.AndroidKeyStoreStandIn
import jalmenix.stubs.Backend
import java.net.URI
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement

/** The app from its start, with the stand-in backend at BuildConfig.API_URL and a person's taps. */
abstract class AppHarness {
    val backend = Backend()

    @get:Rule(order = 0)
    val standIn = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val url = URI(BuildConfig.API_URL)
                check(url.host == "127.0.0.1") { "Build with -Dapi.url=http://127.0.0.1:<port> (see README)" }
                AndroidKeyStoreStandIn.install()
                val server = backend.start(url.port)
                try { base.evaluate() } finally { server.stop(0) }
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    val app get() = compose.activity.application as JalmenixApplication

    fun texts(): List<String> = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.map { it.text } }

    fun see(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    fun visible(node: SemanticsNodeInteraction) = node.apply { runCatching { performScrollTo() } }

    /** Taps the control showing [text] once the client is idle. */
    fun tap(text: String) {
        val control = hasText(text) and hasClickAction() and isEnabled()
        compose.waitUntil(10_000) { compose.onAllNodes(control).fetchSemanticsNodes().isNotEmpty() }
        visible(compose.onAllNodes(control)[0]).performClick()
        compose.waitForIdle()
    }

    fun type(label: String, value: String) {
        see(label)
        visible(compose.onAllNodes(hasText(label) and hasSetTextAction())[0]).performTextReplacement(value)
    }

    /** The first text on screen that matches [pattern]. */
    fun find(pattern: Regex): MatchResult {
        compose.waitUntil(10_000) { texts().any { pattern.containsMatchIn(it) } }
        return texts().firstNotNullOf { pattern.find(it) }
    }

    fun signInParent(email: String = "mama@example.com") {
        tap("Я родитель")
        type("Электронная почта", email)
        tap("Получить код")
        val code = find(Regex("Код для локального запуска: (\\d{6})")).groupValues[1]
        type("Код", code)
        tap("Войти")
    }

    /** Creates the family with its first child, then returns the child's invitation code. */
    fun createFamily(child: String = "Маша"): String {
        signInParent()
        see("Название семьи")
        type("Название семьи", "Ивановы")
        type("Имя первого ребёнка", child)
        tap("Создать семью")
        return invitation()
    }

    fun invitation(): String = find(Regex("^\\d{8}$")).value

    fun logout() {
        tap("Профиль")
        tap("Выйти")
        see("Я родитель")
    }

    fun join(code: String) {
        tap("У меня есть код")
        type("Код приглашения", code)
        tap("Подключиться")
    }
}
