/*
 * Checks both ways in: a parent signs in by email code, and a child or an invited parent joins
 * with an invitation code.
 */
package jalmenix.android

import jalmenix.contract.Operation
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppHarness() {
    @Test fun parentSignsInByEmailCode() {
        tap("Я родитель")
        tap("Получить код")
        // Asking for a code with an empty email shows the validation message.
        see("Укажи email.")
        type("Электронная почта", "papa@example.com")
        tap("Получить код")
        // The six-digit code is shown on screen in a local run; the first one is kept.
        val first = find(Regex("Код для локального запуска: (\\d{6})")).groupValues[1]
        tap("Отправить код ещё раз")
        // The resend must replace the code: waits up to 10 s for a text with the same prefix but a
        // different ending.
        compose.waitUntil(10_000) { texts().any { it.startsWith("Код для локального запуска") && !it.endsWith(first) } }
        val code = find(Regex("Код для локального запуска: (\\d{6})")).groupValues[1]
        type("Код", first)
        tap("Войти")
        // The superseded first code is rejected.
        see("Неверный код.")
        type("Код", code)
        tap("Войти")
        see("Создать семью")
    }

    @Test fun childOrInvitedParentJoinsByInvitationCode() {
        val (parent, kids) = family("Маша")
        val papa = parent.command(Operation.PARENT_INVITE, null, "name" to "Папа", "email" to "papa@example.com").invitation!!
        // An unknown code shows the invalid message, and the code field stays open for a retry.
        join("00000000")
        see("Код приглашения недействителен.")
        type("Код приглашения", kids[0].invitation!!)
        tap("Подключиться")
        see("Доступные")
        see("Маша")
        logout()
        join(papa)
        see("Создать задание")
        see("Папа")
    }
}
