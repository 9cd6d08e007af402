/*
 * Checks the parent's family screens end to end. One test creates a family with its first child
 * and gets the invitation. The other adds a child, invites a second parent, reissues and revokes a
 * child's code, and opens a child's wallet.
 */
package jalmenix.android

import jalmenix.contract.Operation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyTest : AppHarness() {
    @Test fun parentCreatesTheFamilyAndGetsTheInvitation() {
        signInParent()
        tap("Создать семью")
        // Creating with an empty family name shows the validation message before anything is sent.
        see("Укажи название семьи.")
        type("Название семьи", "Ивановы")
        type("Имя первого ребёнка", "Маша")
        tap("Создать семью")
        see("Передай код участнику семьи")
        invitation()
        tap("Семья")
        see("Маша")
    }

    @Test fun parentAddsChildInvitesParentAndManagesMembers() {
        val (parent, kids) = family("Маша")
        earn(parent, childPhone(parent, kids[0]), 12)
        signInParent()
        tap("Семья")
        tap("Добавить ребёнка")
        type("Имя", "Петя")
        tap("Добавить")
        val petya = invitation()
        tap("Назад")
        tap("Пригласить второго родителя")
        type("Имя", "Папа")
        type("Электронная почта", "papa@example.com")
        tap("Создать приглашение")
        invitation()
        tap("Назад")
        see("Приглашение родителя")
        // Once a parent invitation is pending, it is listed and the invite button is hidden.
        gone("Пригласить второго родителя")
        tap("Петя")
        // A reissued code for Петя is kept so revocation can be checked against both codes.
        tap("Выпустить одноразовый код")
        val second = invitation()
        tap("Назад")
        tap("Петя")
        tap("Отозвать приглашение")
        see("Семья")
        // Revocation must cover both the first and the reissued code: constructing a Phone with
        // either one must throw, so the filtered list stays empty.
        assertEquals(emptyList<String>(), listOf(petya, second).filter { code -> runCatching { Phone("invite", code) }.isSuccess })
        tap("Маша")
        tap("Кошелёк")
        see("Кошелёк · Маша")
        // The 12 coins earned before sign-in appear as an entry in Маша's wallet.
        see("+12 котиков")
    }
}
