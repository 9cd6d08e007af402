/*
 * Unit-tests buildScreen, the pure mapping from a dashboard, a route and an item id to a Screen,
 * with no Android involved. Fixtures build one family with a parent and two children holding 30
 * and 5 coins. Tasks vary only in id, stage, assignee and deadline. Tests read a Screen's labels,
 * keys, cards, tabs and fields, and also exercise its visibleFields and paperAction.
 */
package jalmenix.client

import jalmenix.contract.Dashboard
import jalmenix.contract.Entry
import jalmenix.contract.Person
import jalmenix.contract.Reward
import jalmenix.contract.RewardKind
import jalmenix.contract.Task
import jalmenix.design.PaperAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreensTest {
    private val mama = Person("p", "Мама", "parent")
    private val masha = Person("m", "Маша", "child", balance = 30)
    /**
     * The 30 and 5 balances drive the shortfall and gift arithmetic below.
     */
    private val petya = Person("k", "Петя", "child", balance = 5)

    /**
     * Dashboard as seen by me, in family Ивановы, with all three members by default.
     */
    private fun dash(me: Person, members: List<Person> = listOf(mama, masha, petya), tasks: List<Task> = emptyList(), rewards: List<Reward> = emptyList(), entries: List<Entry> = emptyList()) =
        Dashboard(me, "Ивановы", members, tasks, rewards, entries = entries)

    private fun Screen.labels() = actions.map { it.label }

    /**
     * Every fixture task rewards 10 coins and is titled "Задание" plus its id.
     */
    private fun task(id: String, stage: String, assignee: String? = null, deadline: Long? = null) = Task(id, "Задание $id", "", stage, 10, deadline, assignee = assignee)

    @Test fun signedOutRoutesFallBackToTheStart() {
        // With no dashboard, a signed-in route such as tasks falls back to the start screen, while
        // verify and email keep their own screens.
        assertEquals(listOf("Я родитель", "У меня есть код"), buildScreen(null, "tasks", "", null, null, emptyMap()).labels())
        assertEquals(listOf("authVerify", "authResend"), buildScreen(null, "verify", "", null, null, emptyMap()).actions.map { it.key })
        assertEquals("email", buildScreen(null, "email", "", null, null, emptyMap()).fields.single().type)
    }

    @Test fun parentsAndChildrenAreOfferedTheirOwnTabsAndFamilyActions() {
        assertEquals(listOf("tasks", "shop", "family"), buildScreen(dash(mama), "tasks", "", null, null, emptyMap()).tabs.map { it.key })
        assertEquals(listOf("tasks", "shop", "wallet", "family"), buildScreen(dash(masha), "tasks", "", null, null, emptyMap()).tabs.map { it.key })
        // A parent with no family gets the setup screen with no tabs.
        assertTrue(buildScreen(dash(mama).copy(family = null), "setup", "", null, null, emptyMap()).tabs.isEmpty())
        assertEquals(listOf("Добавить ребёнка", "Пригласить второго родителя"), buildScreen(dash(mama), "family", "", null, null, emptyMap()).labels())
        val invited = dash(mama, listOf(mama, Person("i", "Папа", "invited"), masha))
        // A pending parent invitation removes the invite action.
        assertEquals(listOf("Добавить ребёнка"), buildScreen(invited, "family", "", null, null, emptyMap()).labels())
        assertEquals(listOf("Подарить котиков"), buildScreen(dash(masha), "family", "", null, null, emptyMap()).labels())
        // With no sibling, a child is offered no gift.
        assertEquals(emptyList<String>(), buildScreen(dash(masha, listOf(mama, masha)), "family", "", null, null, emptyMap()).labels())
        assertEquals(listOf("Выпустить одноразовый код", "Отозвать приглашение"), buildScreen(invited, "member", "i", null, null, emptyMap()).labels())
    }

    @Test fun taskActionsFollowTheStageAndTheRole() {
        fun offered(me: Person, task: Task) = buildScreen(dash(me, tasks = listOf(task)), "task", task.id, null, null, emptyMap()).labels()
        // The approve label embeds the task's 10-coin reward.
        assertEquals(listOf("Подтвердить и начислить 10 котиков", "Не до конца выполнено", "Изменить награду", "Удалить задание"), offered(mama, task("1", "review", "m")))
        assertEquals(listOf("Изменить", "Повысить награду", "Изменить награду", "Удалить задание"), offered(mama, task("1", "available")))
        // An expired task with an assignee can have its deadline extended; without one it can only
        // be deleted.
        assertEquals(listOf("Изменить срок", "Удалить задание"), offered(mama, task("1", "expired", "m")))
        assertEquals(listOf("Удалить задание"), offered(mama, task("1", "expired")))
        assertEquals(listOf("Отправить результат", "Отказаться"), offered(masha, task("1", "working", "m")))
        assertEquals(listOf("Отправить результат"), offered(masha, task("1", "revision", "m")))
        assertEquals(listOf("Взять задание"), offered(masha, task("1", "available")))
        // An id missing from the dashboard gives the unavailable title.
        assertEquals("Задание недоступно", buildScreen(dash(masha), "task", "gone", null, null, emptyMap()).title)
    }

    @Test fun tasksAreGroupedAndRanked() {
        val tasks = listOf(task("d", "done", "m"), task("a", "available"), task("r", "review", "m"), task("w", "working", "m"), task("v", "revision", "k"))
        val rows = buildScreen(dash(mama, tasks = tasks), "tasks", "", null, null, emptyMap()).cards
        // The parent list shows headers as cards: review first, then working and revision ahead of
        // available, then finished.
        assertEquals(listOf("На проверке", "Задание r", "Активные", "Задание w", "Задание v", "Задание a", "Завершённые", "Задание d"), rows.map { it.title })
        assertNull(rows[1].stamp)
        assertEquals("В работе", rows[3].stamp)
        // A child's board splits tasks into available ones and the child's own in any stage; v
        // belongs to Петя and is left out.
        val board = buildScreen(dash(masha, tasks = tasks), "tasks", "", null, null, emptyMap()).taskBoard!!
        assertEquals(listOf("a"), board.available.map { it.id })
        assertEquals(listOf("r", "w", "d"), board.mine.map { it.id })
    }

    @Test fun shortfallAndBuyConditions() {
        fun reward(price: Int, alreadyBought: Boolean = false, closed: Boolean = false) = Reward("r", "Кино", "", price, true, closed = closed, kind = RewardKind.ONCE, alreadyBought = alreadyBought)
        fun view(reward: Reward) = buildScreen(dash(masha, rewards = listOf(reward)), "reward", "r", null, null, emptyMap())
        // 50 − 30 gives a shortfall of 20.
        assertEquals("Не хватает 20 котиков", view(reward(50)).cards.last().title)
        assertTrue(view(reward(50)).actions.isEmpty())
        assertEquals(listOf("Купить"), view(reward(30)).labels())
        assertTrue(view(reward(30, alreadyBought = true)).actions.isEmpty())
        // The sale has ended and the child bought nothing.
        assertEquals("Продажа завершена. У тебя нет билета.", view(reward(10, closed = true)).cards.last().title)
        fun buy(price: Int?) = buildScreen(dash(masha, rewards = listOf(reward(25))), "buy", "r", null, price, emptyMap())
        // With no price given, the reward's 25 is used: 30 − 25 = 5.
        assertEquals("К списанию 25 котиков · остаток 5 котиков", buy(null).cards.single().detail)
        // An explicit price of 28 is passed through as the action parameter.
        assertEquals(mapOf("price" to "28"), buy(28).actions.single().parameters)
        // 40 − 30 gives a shortfall of 10, and no action is offered.
        assertEquals("Не хватает 10 котиков", buy(40).cards.single().detail)
        assertTrue(buy(40).actions.isEmpty())
    }

    @Test fun giftAndWalletRules() {
        val entries = listOf(Entry("e1", 10, "Задание", 0, "k"), Entry("e2", 0, "Ноль", 0, "k"), Entry("e3", -15, "Покупка", 0, "m"))
        val gift = buildScreen(dash(masha), "gift", "", null, null, emptyMap())
        // Gift recipients are the other children only.
        assertEquals(listOf("k"), gift.fields.first().options.map { it.value })
        val own = buildScreen(dash(masha, entries = entries), "wallet", "", null, null, emptyMap())
        assertEquals(listOf("Кошелёк", null, 30), listOf(own.title, own.back, own.balance))
        // The first card has no stamp; the next is Маша's own entry e3 with its signed amount.
        assertEquals(listOf(null, "−15 котиков"), own.cards.map { it.stamp })
        // In the own wallet, the gift action has an empty id.
        assertEquals("", own.actions.single().id)
        val sibling = buildScreen(dash(masha, entries = entries), "wallet", "k", null, null, emptyMap())
        assertEquals(listOf("Кошелёк · Петя", "family", "k"), listOf(sibling.title, sibling.back?.key, sibling.actions.single().id))
        // Petya's wallet starts with two unstamped cards, then his entries; a zero amount is
        // stamped "−0 котиков".
        assertEquals(listOf(null, null, "+10 котиков", "−0 котиков"), sibling.cards.map { it.stamp })
        val parentView = buildScreen(dash(mama, entries = entries), "wallet", "k", null, null, emptyMap())
        // A parent viewing a child's wallet goes back to that member and gets no actions.
        assertEquals(listOf("member", "k"), listOf(parentView.back?.key, parentView.back?.id))
        assertTrue(parentView.actions.isEmpty())
        // A parent's own id has no wallet.
        assertEquals("Кошелёк недоступен", buildScreen(dash(mama), "wallet", "p", null, null, emptyMap()).title)
        assertEquals("wallet", buildScreen(dash(masha), "wallet", "", null, null, emptyMap()).tabs.map { it.key }[2])
    }

    @Test fun dateDefaultsLookAhead() {
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        fun field(route: String, task: Task, key: String) = buildScreen(dash(mama, tasks = listOf(task)), route, task.id, null, null, emptyMap()).fields.single { it.key == key }.value.toLong()
        // Extending an expired task defaults to one day from now, within a minute's slack. For a
        // working task due in 4 days, it defaults to one day past the deadline, 5 days.
        assertTrue(field("extend", task("1", "expired", "m", now - 86_400_000L), "deadline") - (now + 86_400_000L) in 0..60_000)
        assertEquals(now + 5 * 86_400_000L, field("extend", task("1", "working", "m", now + 4 * 86_400_000L), "deadline"))
        // A past deadline for revision defaults to an hour from now; a future one is kept.
        assertTrue(field("revision", task("1", "review", "m", now - hour), "deadline") - (now + hour) in 0..60_000)
        assertEquals(now + 2 * hour, field("revision", task("1", "review", "m", now + 2 * hour), "deadline"))
        // The promotion's end defaults to the task's deadline, half an hour away here.
        assertEquals(now + hour / 2, field("promo", task("1", "available", null, now + hour / 2), "until"))
    }

    @Test fun visibleFieldsAndButtonKinds() {
        val form = Screen("Форма", fields = listOf(Input("mode", "", "choice"), Input("audience", ""), Input("rewardKind", "", "choice", "once"), Input("ticketHours", ""), Input("surprise", "", "choice", "true"), Input("hint", "")))
        // With no values, audience is hidden because mode is empty and ticketHours because
        // rewardKind defaults to once. Hint shows because surprise defaults to true; the second
        // set of values flips all three.
        assertEquals(listOf("mode", "rewardKind", "surprise", "hint"), form.visibleFields(emptyMap()).map { it.key })
        assertEquals(listOf("mode", "audience", "rewardKind", "ticketHours", "surprise"), form.visibleFields(mapOf("mode" to "one", "rewardKind" to "ticket", "surprise" to "false")).map { it.key })
        // In a form without a mode field, audience shows regardless.
        assertEquals("audience", Screen("Правка", fields = listOf(Input("audience", ""))).visibleFields(emptyMap()).single().key)
        // A refund action is destructive.
        assertEquals(PaperAction.DESTRUCTIVE, form.paperAction(UiAction("Вернуть", "do:REFUND"), 0))
        // Other actions are primary at index 0 and secondary after it.
        assertEquals(listOf(PaperAction.PRIMARY, PaperAction.SECONDARY), listOf(0, 1).map { form.paperAction(UiAction("Ок", "do:BUY"), it) })
    }
}
