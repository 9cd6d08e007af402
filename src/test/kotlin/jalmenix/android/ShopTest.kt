/*
 * Covers the reward shop from both sides. A parent creates, edits and hides rewards; a child meets
 * shortfalls, a price changed mid-purchase, tickets and surprises; a parent delivers one purchase
 * and refunds another. Setup goes through backend commands, and results are checked on screen and
 * in the dashboard.
 */
package jalmenix.android

import jalmenix.contract.Operation
import jalmenix.contract.RewardKind
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShopTest : AppHarness() {
    @Test fun parentCreatesEditsAndHidesRewards() {
        val (parent, _) = family("Маша")
        signInParent()
        tap("Магазин")
        see("Наград пока нет")
        tap("Добавить награду")
        type("Название", "Поход в кино")
        type("Цена", "50")
        // Choosing yes makes the reward a surprise; the checks below expect surprise true with
        // this hint.
        tap("Да")
        type("Публичная подсказка для сюрприза", "Что-то весёлое")
        // This icon choice is stored as "reward-cinema".
        tap("Кино")
        tap("Фото награды")
        pickPhotos(1)
        tap("Опубликовать")
        see("Поход в кино")
        tap("Добавить награду")
        type("Название", "Аквапарк")
        type("Цена", "30")
        tap("Каждый покупает свой билет")
        // Ticket rewards take a sales window in hours, 48 here.
        type("Часов на покупку после первого билета", "48")
        tap("Опубликовать")
        see("30 котиков за билет")
        tap("Поход в кино")
        tap("Изменить")
        type("Цена", "60")
        tap("Сохранить")
        see("60 котиков")
        tap("Поход в кино")
        tap("Скрыть")
        // Destructures the first two rewards in dashboard order: cinema, then pool.
        val (cinema, pool) = parent.dashboard().rewards
        // After the edit and hide, cinema costs 60 and is unpublished, but it keeps its surprise
        // flag, hint and icon.
        assertEquals(listOf(60, false, true, "Что-то весёлое", "reward-cinema"), listOf(cinema.price, cinema.published, cinema.surprise, cinema.hint, cinema.icon))
        assert(cinema.photo != null)
        assertEquals(listOf(RewardKind.TICKET, 48, true), listOf(pool.kind, pool.ticketHours, pool.published))
    }

    @Test fun childBuysWithShortfallChangedPriceAndTickets() {
        val (parent, kids) = family("Маша", "Петя")
        // Маша starts with 60 coins.
        earn(parent, childPhone(parent, kids[0]), 60)
        val cinema = parent.command(Operation.REWARD_CREATE, null, "title" to "Кино", "price" to "30", "rewardKind" to "once").id
        parent.command(Operation.REWARD_CREATE, null, "title" to "Телефон", "price" to "100", "rewardKind" to "permanent")
        parent.command(Operation.REWARD_CREATE, null, "title" to "Аквапарк", "price" to "10", "rewardKind" to "ticket", "ticketHours" to "24")
        parent.command(Operation.REWARD_CREATE, null, "title" to "Сюрприз", "description" to "Цирк", "price" to "15", "surprise" to "true", "hint" to "Что-то весёлое")
        join(parent.code(kids[0]))
        tap("Магазин")
        see("Что-то весёлое")
        gone("Цирк")
        tap("Телефон")
        // The phone costs 100 against 60, so the gap is 40 and no purchase is offered.
        see("Не хватает 40 котиков")
        tap("Назад")
        tap("Кино")
        tap("Купить")
        see("К списанию 30 котиков · остаток 30 котиков")
        // The parent raises the price to 35 while the child's confirmation still quotes 30.
        // Confirming reports the change and quotes again: 60 − 35 = 25.
        parent.command(Operation.REWARD_EDIT, cinema, "title" to "Кино", "price" to "35", "rewardKind" to "once")
        tap("Подтвердить покупку")
        see("Цена изменилась")
        see("К списанию 35 котиков · остаток 25 котиков")
        tap("Подтвердить покупку")
        see("Ждёт выдачи")
        tap("Магазин")
        tap("Кино")
        // A once reward cannot be bought again by the same child.
        see("Ты уже купил эту награду")
        tap("Назад")
        tap("Аквапарк")
        see("Каждый ребёнок покупает свой билет")
        tap("Купить")
        tap("Подтвердить покупку")
        see("Билет куплен · продажа идёт")
        tap("Магазин")
        tap("Аквапарк")
        see("Твой билет куплен")
        // One of the two children holds a ticket, and the sale stays open.
        see("Куплено 1 из 2")
        tap("Магазин")
        tap("Сюрприз")
        tap("Купить")
        tap("Подтвердить покупку")
        // After purchase the surprise still shows only its hint, never the description.
        see("Что-то весёлое")
        gone("Цирк")
    }

    @Test fun parentDeliversOrRefundsPurchases() {
        val (parent, kids) = family("Маша")
        val child = childPhone(parent, kids[0])
        earn(parent, child, 40)
        val cinema = parent.command(Operation.REWARD_CREATE, null, "title" to "Кино", "price" to "10", "rewardKind" to "permanent").id
        val iceCream = parent.command(Operation.REWARD_CREATE, null, "title" to "Мороженое", "price" to "5", "rewardKind" to "permanent").id
        // Both purchases are made from the child's phone before the parent signs in, each passing
        // the current price.
        child.command(Operation.BUY, cinema, "price" to "10")
        child.command(Operation.BUY, iceCream, "price" to "5")
        signInParent()
        tap("Магазин")
        see("Покупки")
        tap("Кино")
        tap("Отметить выданной")
        see("Выдано")
        tap("Мороженое")
        tap("Отменить покупку")
        tap("Подтвердить возврат")
        see("Отменено · котики возвращены")
        tap("Семья")
        // 40 − 10 − 5, plus the 5 refunded, leaves Маша with 30.
        see("30 котиков")
    }
}
