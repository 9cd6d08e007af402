package jalmenix.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppHarness() {
    @Test fun parentSignsInByEmailCode() {
        tap("Я родитель")
        tap("Получить код")
        see("Укажи email.")
        type("Электронная почта", "papa@example.com")
        tap("Получить код")
        val first = find(Regex("Код для локального запуска: (\\d{6})")).groupValues[1]
        tap("Отправить код ещё раз")
        compose.waitUntil(10_000) { texts().any { it.startsWith("Код для локального запуска") && !it.endsWith(first) } }
        val code = find(Regex("Код для локального запуска: (\\d{6})")).groupValues[1]
        type("Код", first)
        tap("Войти")
        see("Неверный код.")
        type("Код", code)
        tap("Войти")
        see("Создать семью")
    }

    @Test fun childJoinsByInvitationCode() {
        val code = createFamily()
        logout()
        join(code)
        see("Доступные")
        see("Маша")
    }
}
