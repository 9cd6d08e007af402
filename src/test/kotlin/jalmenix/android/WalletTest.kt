/*
 * Checks a child's wallet and a sibling's wallet, both built from earnings and purchases made
 * through backend commands, and the gift flow with its balance limit.
 */
package jalmenix.android

import jalmenix.contract.Operation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WalletTest : AppHarness() {
    @Test fun childSeesOwnAndSiblingWallets() {
        val (parent, kids) = family("Маша", "Петя")
        val masha = childPhone(parent, kids[0])
        earn(parent, masha, 20)
        earn(parent, childPhone(parent, kids[1]), 7)
        // Маша buys a 5-coin reward from her phone before the UI joins, so her balance is 20 − 5 =
        // 15.
        masha.command(Operation.BUY, parent.command(Operation.REWARD_CREATE, null, "title" to "Кино", "price" to "5", "rewardKind" to "once").id, "price" to "5")
        join(parent.code(kids[0]))
        tap("Кошелёк")
        see("15 котиков")
        see("+20 котиков")
        see("−5 котиков")
        see("Покупки")
        tap("Семья")
        tap("Петя")
        see("Кошелёк · Петя")
        see("+7 котиков")
    }

    @Test fun childGiftsCoinsToSibling() {
        val (parent, kids) = family("Маша", "Петя")
        earn(parent, childPhone(parent, kids[0]), 20)
        join(parent.code(kids[0]))
        tap("Кошелёк")
        tap("Подарить котиков")
        tap("Петя")
        // 50 exceeds Маша's 20, so continuing is refused with the balance message.
        type("Сколько котиков", "50")
        tap("Продолжить")
        see("Выбери ребёнка и сумму в пределах баланса.")
        type("Сколько котиков", "5")
        tap("Продолжить")
        see("Подтвердить подарок")
        tap("Отправить подарок")
        see("Подарок для Петя")
        // After the gift Маша has 20 − 5 = 15 and Петя 0 + 5 = 5.
        assertEquals(listOf(15, 5), parent.dashboard().members.filter { it.role == "child" }.map { it.balance })
    }
}
