/*
 * Turns a Dashboard snapshot, a route name and an id into a Screen description made of cards,
 * input fields and actions; nothing here draws anything. buildScreen is the only non-private
 * function here. Without a dashboard it offers just the sign-in and join routes. With one, it
 * looks the id up among tasks, rewards and purchases, hands off to the builder for the route, then
 * adds tabs, header, avatar and the unread flag to the result. Links carry another route as their
 * key, while action keys start with "do:" and name an Operation, optionally with an id and extra
 * values.
 */
package jalmenix.client

import jalmenix.contract.Dashboard
import jalmenix.contract.Operation
import jalmenix.contract.Person
import jalmenix.contract.Purchase
import jalmenix.contract.Reward
import jalmenix.contract.RewardIcon
import jalmenix.contract.RewardKind
import jalmenix.contract.Task
import jalmenix.contract.TaskIcon
import jalmenix.contract.TaskTemplate
import jalmenix.contract.formatJalmenix
import jalmenix.design.PaperRole

/**
 * Preset templates, each with an id starting with "preset:". They are listed under "Готовые",
 * searched after the family templates for "taskFromTemplate", and never sent back as templateId by
 * taskForm.
 */
private val builtInTemplates = listOf(
    TaskTemplate("preset:watering", "Полить цветы", "Полей комнатные растения.", 15, "one", icon = "watering"),
    TaskTemplate("preset:backpack", "Собрать рюкзак", "Положи всё, что понадобится завтра.", 20, "each", icon = "backpack"),
    TaskTemplate("preset:toys", "Убрать игрушки", "Разложи игрушки по своим местам.", 15, "each", icon = "toys"),
    TaskTemplate("preset:dishes", "Убрать посуду", "Убери посуду со стола после еды.", 15, "one", icon = "dishes"),
    TaskTemplate("preset:trash", "Вынести мусор", "Вынеси пакет и поставь новый.", 15, "one", icon = "trash"),
    TaskTemplate("preset:homework", "Сделать уроки", "Выполни задания на завтра.", 20, "each", icon = "homework"),
)

/**
 * Navigation only: the key is the target route, and the id travels with it so the target screen
 * can resolve its task, reward, purchase or member.
 */
private fun link(label: String, key: String, id: String = "") = UiAction(label, key, id)

// The key names the operation to run, prefixed with "do:".
private fun action(label: String, operation: Operation, id: String = "", values: Map<String, String> = emptyMap()) =
    UiAction(label, "do:$operation", id, values)

/**
 * Any value goes through toString and null becomes an empty string, so a deadline of 1700000000000
 * is prefilled as the text "1700000000000".
 */
private fun input(key: String, label: String, value: Any? = null, type: String = "text") =
    Input(key, label, type, value?.toString().orEmpty())

/**
 * Each pair is (value, label). The preselected entry is the one whose value equals the value
 * argument.
 */
private fun choices(key: String, label: String, value: String, vararg options: Pair<String, String>) =
    Input(key, label, "choice", value, options.map { Option(it.first, it.second) })

/**
 * Tasks and purchases share this mapping. Stages it doesn't list, including "available" and
 * "working", get ROW.
 */
private fun statusPaper(stage: String) = when (stage) {
    "expired", "cancelled", "removed" -> PaperRole.BAD
    "review" -> PaperRole.TICKET
    "pending", "reserved", "revision" -> PaperRole.WARN
    "delivered", "done" -> PaperRole.GOOD
    else -> PaperRole.ROW
}

/**
 * Stages it doesn't know are shown as the raw stage string.
 */
private fun stageLabel(stage: String) = when (stage) {
    "expired" -> "Срок истёк"
    "review" -> "На проверке"
    "available" -> "Доступно"
    "pending" -> "Ждёт выдачи"
    "reserved" -> "Билет куплен · продажа идёт"
    "revision" -> "Нужно доделать"
    "delivered" -> "Выдано"
    "done" -> "Подтверждено"
    "cancelled" -> "Отменено · котики возвращены"
    "removed" -> "Снято"
    "working" -> "В работе"
    else -> stage
}

/**
 * The back link reuses the page's id, so going back to "task" or "reward" reopens the same item.
 * When id is omitted, the back link carries an empty id.
 */
private fun page(
    title: String,
    back: String,
    cards: List<Card> = emptyList(),
    fields: List<Input> = emptyList(),
    actions: List<UiAction> = emptyList(),
    id: String = "",
) = Screen(title, back = link("Назад", back, id), cards = cards, fields = fields, actions = actions)

/**
 * invite is read only by "invitation", price only by "buy", and gift only by "giftReview". Every
 * other route ignores them.
 */
fun buildScreen(
    d: Dashboard?,
    route: String,
    id: String,
    invite: String?,
    price: Int?,
    gift: Map<String, String>,
): Screen {
    // A null dashboard means nobody is signed in. Parents go start → email → verify, invitees go
    // start → join, and any other route falls back to the start screen.
    if (d == null) return when (route) {
        "email" -> page("Вход родителя", "start", fields = listOf(input("email", "Электронная почта", type = "email")), actions = listOf(
            link("Получить код", "authEmail"),
        ))
        "verify" -> page("Код из письма", "email", fields = listOf(input("code", "Код", type = "number")), actions = listOf(
            link("Войти", "authVerify"), link("Отправить код ещё раз", "authResend"),
        ))
        "join" -> page("Подключиться к семье", "start", fields = listOf(input("code", "Код приглашения", type = "number")), actions = listOf(
            link("Подключиться", "authInvite"),
        ))
        else -> Screen(
            "Котики",
            cards = listOf(Card("Семейные задания, котики и награды", paper = PaperRole.NOTE)),
            actions = listOf(
                link("Я родитель", "email"),
                link("У меня есть код", "join"),
            ),
        )
    }
    val parent = d.profile.role == "parent"
    val children = d.members.filter { it.role == "child" }
    // At most one of these lookups matters for a given route. When the id is empty or unknown they
    // give null, and each route that needs one falls back to an "…недоступно" page.
    val task = d.tasks.find { it.id == id }
    val reward = d.rewards.find { it.id == id }
    val purchase = d.purchases.find { it.id == id }
    // Used as the back target of a purchase page, because parents see purchases in the shop and
    // children see them in their own wallet.
    val home = if (parent) "shop" else "wallet"

    // Prefilled defaults: "extend" proposes one day (86400000 ms) after the later of the deadline
    // and now. "promo" proposes amount + 5 (15 → 20) and the earlier of the deadline and an hour
    // from now. "revision" raises the deadline to at least an hour from now, or leaves it empty
    // when the task has none. "taskPrice" and "taskRemove" also check that the viewer is a parent.
    val screen = when (route) {
        "submission" -> if (task == null) page("Задание недоступно", "tasks") else page(
            "Отправить результат",
            "task",
            listOf(Card(task.title)) + proofCards(task),
            listOf(
                input("comment", "Комментарий (необязательно)", task.comment, "area"),
                input("photos", if (task.proofs.isEmpty()) "Прикрепить до 5 фото" else "Заменить фото (до 5)", type = "photos"),
            ),
            listOf(action("Отправить на проверку", Operation.TASK_SUBMIT, id)),
            id,
        )
        "taskFromTemplate" -> (d.taskTemplates + builtInTemplates).find { it.id == id }?.let { taskForm(null, children, it) } ?: page("Шаблон недоступен", "taskTemplates")
        "events" -> eventsScreen(d)
        "extend" -> task?.let { page("Изменить срок", "task", fields = listOf(input("deadline", "Новый срок", maxOf(it.deadline ?: 0L, epochMillis()) + 86400000L, "date")), actions = listOf(action("Сохранить срок", Operation.TASK_EXTEND, id)), id = id) } ?: page("Задание недоступно", "tasks")
        "family" -> familyScreen(d, parent, children)
        "member" -> page("Профиль", "family", d.members.filter { it.id == id }.map { Card(it.name, photo = it.avatar, paper = PaperRole.PERSON) }, actions = buildList {
            // Both invite actions are added whatever the member's role. Only the wallet link
            // depends on the member being a child.
            add(action("Выпустить одноразовый код", Operation.CHILD_INVITE, id))
            add(action("Отозвать приглашение", Operation.INVITE_REVOKE, id))
            if (d.members.find { it.id == id }?.role == "child") add(link("Кошелёк", "wallet", id))
        })
        "refund" -> page("Отменить покупку", "purchase", listOf(Card("Котики вернутся покупателям", paper = PaperRole.WARN)), actions = listOf(action("Подтвердить возврат", Operation.REFUND, id)), id = id)
        "reward" -> reward?.let { rewardView(it, parent, d.profile.balance ?: 0) } ?: page("Награда недоступна", "shop")
        "wallet" -> walletScreen(d, children, id)
        "taskEdit" -> taskForm(task, children)
        "taskTemplates" -> page("Шаблоны заданий", "taskEdit", buildList {
            // The family section appears only when the family has templates. The built-in section
            // is always listed.
            if (d.taskTemplates.isNotEmpty()) {
                add(Card("Семейные", section = true))
                addAll(d.taskTemplates.map(::templateCard))
            }
            add(Card("Готовые", section = true))
            addAll(builtInTemplates.map(::templateCard))
        })
        "profile" -> page("Личный кабинет", "tasks", listOf(Card(d.profile.name, photo = d.profile.avatar, paper = PaperRole.PERSON)), fields = listOf(
            input("name", "Имя", d.profile.name),
            input("photo", "Аватар", type = "photo"),
        ), actions = listOf(
            action("Сохранить", Operation.PROFILE_EDIT),
            link("Выйти", "logout"),
        ))
        "revision" -> task?.let { page("Вернуть на доработку", "task", fields = listOf(
            input("feedback", "Что нужно доделать", type = "area"),
            input("deadline", "Срок повторной отправки", it.deadline?.coerceAtLeast(epochMillis() + 3600000L), "date"),
        ), actions = listOf(action("Отправить пояснение", Operation.TASK_REVISE, id)), id = id) } ?: page("Задание недоступно", "tasks")
        "buy" -> reward?.let {
            // A price passed in by the caller wins over the reward's own price, and the total used
            // is sent back as the "price" value.
            val total = price ?: it.price
            // A missing balance counts as 0. Example: balance 30 and price 45 give left = -15, so
            // the card reads "Не хватает" with 15 on WARN paper and no confirm action appears.
            val left = (d.profile.balance ?: 0) - total
            page(
                "Подтвердить покупку",
                "reward",
                listOf(Card(
                    it.title,
                    if (left < 0) "Не хватает ${formatJalmenix(-left)}" else "К списанию ${formatJalmenix(total)} · остаток ${formatJalmenix(left)}",
                    icon = rewardIcon(it),
                    paper = if (left < 0) PaperRole.WARN else PaperRole.TICKET,
                )),
                actions = if (left >= 0 && !it.alreadyBought) listOf(action("Подтвердить покупку", Operation.BUY, id, mapOf("price" to total.toString()))) else emptyList(),
                id = id,
            )
        } ?: page("Награда недоступна", "shop")
        "gift" -> {
            // A child never sees themselves as a recipient. The recipient choice is preselected
            // with the incoming id, which is the sibling's id when coming from that sibling's
            // wallet.
            val giftees = children.filter { person -> person.id != d.profile.id }
            page("Подарить котиков", "wallet", fields = listOf(
                choices("recipient", "Получатель", id, *giftees.map { it.id to it.name }.toTypedArray()),
                input("amount", "Сколько котиков", type = "number"),
            ), actions = listOf(link("Продолжить", "giftConfirm")), id = id)
        }
        "shop" -> shopScreen(d, parent)
        "task" -> task?.let { taskView(it, d, parent) } ?: page("Задание недоступно", "tasks", listOf(Card("Открой список, чтобы увидеть доступные задания.")))
        "promo" -> task?.let { page("Повысить награду", "task", fields = listOf(input("amount", "Новая награда", it.amount + 5, "number"), input("until", "До какого времени", minOf(it.deadline ?: Long.MAX_VALUE, epochMillis() + 3600000L), "date")), actions = listOf(action("Опубликовать повышение", Operation.TASK_PROMOTE, id)), id = id) } ?: page("Задание недоступно", "tasks")
        "setup" -> page("Создать семью", "profile", fields = listOf(input("name", "Название семьи"), input("child", "Имя первого ребёнка")), actions = listOf(action("Создать семью", Operation.FAMILY_CREATE)))
        "tasks" -> if (parent) Screen(
            "Задания",
            cards = parentTaskRows(d),
            actions = listOf(link("Создать задание", "taskEdit")),
            titleAction = link("Создать задание", "taskEdit"),
        ) else Screen("Задания", taskBoard = childTaskBoard(d))
        "giftReview" -> page("Подтвердить подарок", "gift", listOf(Card(
            d.members.find { it.id == gift["recipient"] }?.name.orEmpty(),
            gift["amount"]?.toIntOrNull()?.let { formatJalmenix(it) }.orEmpty(),
            paper = PaperRole.VOUCHER,
        )), actions = listOf(action("Отправить подарок", Operation.GIFT, values = gift)), id = id)
        "taskPrice" -> if (parent && task != null) page("Изменить награду", "task", fields = listOf(input("amount", "Новая награда", task.amount, "number")), actions = listOf(action("Сохранить награду", Operation.TASK_PRICE, id)), id = id) else page("Задание недоступно", "tasks")
        "taskRemove" -> if (parent && task != null) page("Удалить задание", "task", listOf(Card(task.title, "Задание исчезнет у всей семьи.", paper = PaperRole.WARN)), actions = listOf(action("Удалить задание", Operation.TASK_REMOVE, id)), id = id) else page("Задание недоступно", "tasks")
        "invitation" -> page("Приглашение", "family", listOf(Card(invite.orEmpty(), "Передай код участнику семьи. На своём телефоне он выбирает «У меня есть код».", paper = PaperRole.VOUCHER)))
        "childAdd" -> page("Добавить ребёнка", "family", fields = listOf(input("name", "Имя")), actions = listOf(action("Добавить", Operation.CHILD_ADD)))
        "rewardEdit" -> rewardForm(reward)
        "purchase" -> purchase?.let { purchaseView(it, parent, home) } ?: page("Покупка недоступна", home)
        "parentAdd" -> page("Пригласить второго родителя", "family", fields = listOf(input("name", "Имя"), input("email", "Электронная почта", type = "email")), actions = listOf(action("Создать приглашение", Operation.PARENT_INVITE)))
        else -> Screen("Котики", actions = listOf(link("К заданиям", "tasks")))
    }
    // Every signed-in screen gets the same header, avatar and unread flag. Tabs appear only once a
    // family exists, and the wallet tab is shown only to non-parents.
    return screen.copy(
        tabs = if (d.family == null) emptyList() else buildList {
            add(link("Задания", "tasks"))
            add(link("Магазин", "shop"))
            if (!parent) add(link("Кошелёк", "wallet"))
            add(link("Семья", "family"))
        },
        header = d.profile.name,
        avatar = d.profile.avatar,
        unreadEvents = d.events.any { !it.read },
    )
}

/**
 * Sort key: review first, then revision and working, then available, then every other stage.
 * sortedBy is stable, so tasks with equal rank keep their dashboard order.
 */
private fun taskRank(stage:String)=when(stage){
    "review"->0
    "revision","working"->1
    "available"->2
    else->3
}

/**
 * Builds the parent's task list as section headers followed by task rows, grouped by stage.
 */
private fun parentTaskRows(d:Dashboard):List<Card>{
    val sorted=d.tasks.sortedBy{taskRank(it.stage)}
    // Groups keep insertion order, and tasks are already sorted by rank. Example: [done,
    // available, review] sorts to [review, available, done], giving the sections На проверке,
    // Активные, Завершённые. A stage unknown here ranks 3 but joins "Активные".
    val groups=linkedMapOf<String,MutableList<Task>>()
    sorted.forEach{task->
        val label=when(task.stage){
            "review"->"На проверке"
            "expired","done","removed"->"Завершённые"
            else->"Активные"
        }
        groups.getOrPut(label){mutableListOf()}.add(task)
    }
    // Each group becomes a section card followed by its task rows. The person shown is the
    // assignee, or the audience when nobody is assigned.
    val rows=groups.flatMap{(group,items)->
        listOf(Card(group,section=true))+items.map{task->
            val child=d.members.find{it.id==(task.assignee?:task.audience)}
            // The stamp is dropped when it would repeat the group header, which happens only for
            // tasks under review.
            Card(
                task.title,
                listOfNotNull(formatJalmenix(task.amount),child?.name,task.deadline?.let(::timeMarker)).joinToString(" · "),
                link("Открыть","task",task.id),
                task.photo,
                task.icon,
                stamp=stageLabel(task.stage).takeIf{it!=group},
                stampPaper=statusPaper(task.stage),
            )
        }
    }
    // A single note card replaces the list only when there are no tasks at all.
    return rows.ifEmpty{listOf(Card("Заданий пока нет",paper = PaperRole.NOTE))}
}

/**
 * The child's board has two lists: every available task, and the tasks assigned to this child in
 * rank order. A task that is both available and assigned to this child shows up in both.
 */
private fun childTaskBoard(d:Dashboard):TaskBoard{
    val tasks=d.tasks
    fun taskFor(task:Task)=BoardTask(
        task.id,
        task.title,
        task.deadline?.let{"До ${timeMarker(it)}"}.orEmpty(),
        stageLabel(task.stage),
        task.stage,
        task.amount,
        task.icon,
    )
    return TaskBoard(
        d.profile.name,
        d.profile.avatar,
        d.profile.balance?:0,
        tasks.filter{it.stage=="available"}.map(::taskFor),
        tasks.filter{it.assignee==d.profile.id}.sortedBy{taskRank(it.stage)}.map(::taskFor),
    )
}

/**
 * Builds a single task page. Cards and primary actions depend on the viewer's role and the task
 * stage, and parent-only management links are appended last.
 */
private fun taskView(task: Task, d: Dashboard, parent: Boolean): Screen {
    val id = task.id
    val child = d.members.find { it.id == (task.assignee ?: task.audience) }
    val cards = buildList {
        // The summary joins amount, deadline and the child's name. For a child viewer, takeIf
        // yields null and listOfNotNull drops the name.
        add(Card(stageLabel(task.stage), listOfNotNull(formatJalmenix(task.amount), task.deadline?.let(::timeMarker), child?.name.takeIf { parent }).joinToString(" · "), photo = task.photo, icon = task.icon, paper = statusPaper(task.stage)))
        if (!task.description.isNullOrBlank()) add(Card("Задание", task.description))
        task.feedback?.let { add(Card("Пояснение родителя", it, paper = PaperRole.WARN)) }
        addAll(proofCards(task))
    }
    val actions=buildList {
        // Parents: review allows approval or sending back, available allows edit or promotion.
        // Expired, revision and working allow a deadline change only when someone is assigned.
        if(parent){
            when(task.stage){
                "review"->{
                    // Approval credits the task amount shown in the label. The second link opens
                    // the revision form for the same task.
                    add(action("Подтвердить и начислить ${formatJalmenix(task.amount)}",Operation.TASK_APPROVE,id));add(link("Не до конца выполнено","revision",id))
                }
                "available"->{
                    add(link("Изменить","taskEdit",id))
                    add(link("Повысить награду","promo",id))
                }
                "expired","revision","working"->if(task.assignee!=null)add(link("Изменить срок","extend",id))
            }
        }else{
            // Children can submit in revision or working, but can give the task up only while it
            // is working. Available tasks can be claimed.
            when(task.stage){
                "revision","working"->{
                    add(link("Отправить результат","submission",id))
                    if(task.stage=="working")add(action("Отказаться",Operation.TASK_RELEASE,id))
                }
                "available"->add(action("Взять задание",Operation.TASK_CLAIM,id))
            }
        }
    }
    // Changing the reward is offered only in the four open stages. Deleting is offered to parents
    // in every stage.
    val manage=if(!parent)emptyList() else buildList<UiAction>{
        if(task.stage in setOf("available","working","revision","review"))add(link("Изменить награду","taskPrice",id))
        add(link("Удалить задание","taskRemove",id))
    }
    return page(task.title, "tasks", cards, actions = actions + manage)
}

/**
 * Shown when there are photos or a non-blank comment. The first photo goes on the result card, and
 * the rest are numbered from 2, so three proofs give "Результат", "Фото 2", "Фото 3".
 */
private fun proofCards(task: Task): List<Card> = buildList {
    if (task.proofs.isNotEmpty() || task.comment.isNullOrBlank() == false) {
        add(Card("Результат", task.comment.orEmpty(), photo = task.proofs.firstOrNull()))
        task.proofs.drop(1).forEachIndexed { i, value -> add(Card("Фото ${i + 2}", photo = value)) }
    }
}

/**
 * Serves three cases: editing an existing task, creating from a template, or creating from
 * scratch. Values from the task win over those from the template.
 */
private fun taskForm(task: Task?, children: List<Person>, template: TaskTemplate? = null): Screen {
    val fields = buildList {
        add(input("title", "Название", task?.title ?: template?.title))
        add(input("description", "Описание (необязательно)", task?.description ?: template?.description, "area"))
        // The mode can only be chosen when creating. An existing task keeps its mode.
        if (task == null) add(choices("mode", "Кто выполняет", template?.mode.orEmpty(), "one" to "Один ребёнок", "each" to "Каждый ребёнок"))
        // The preselected audience is kept only if it matches a current child. Otherwise it is
        // empty, which maps to "Кто первым возьмёт".
        val audience = (task?.audience ?: template?.audience)?.takeIf { value -> children.any { it.id == value } }.orEmpty()
        // When editing a task that is in each-child mode, the single-performer choice is hidden.
        if (task == null || !task.each) add(choices("audience", "Исполнитель в режиме «один»", audience, "" to "Кто первым возьмёт", *children.map { it.id to it.name }.toTypedArray()))
        add(input("amount", "Награда одному ребёнку", task?.amount ?: template?.amount, "number"))
        add(input("deadline", "Срок (необязательно)", task?.deadline, "date"))
        add(Input("icon", "Иконка задания", "taskIcon", (task?.icon ?: template?.icon).orEmpty(), listOf(Option("", "Без иконки")) + TaskIcon.entries.map { Option(it.id, it.label) }))
        add(input("photo", "Фото задания", type = "photo"))
        // The checkbox starts as "false" and exists only on the create form.
        if (task == null) add(input("saveTemplate", "Сохранить как шаблон", "false", "checkbox"))
    }
    // Back goes to the task when editing, to the template list when a template was used, otherwise
    // to the task list.
    val back = if (task != null) "task" else if (template != null) "taskTemplates" else "tasks"
    // Only a family template's id is sent as templateId. Preset ids are dropped, so nothing links
    // back to a built-in template.
    val inserted = template?.id?.takeUnless{it.startsWith("preset:")}?.let{mapOf("templateId" to it)}.orEmpty()
    val cards = buildList {
        // On create, a card names the template in use and links to the template list.
        if (task == null) add(Card(if (template == null) "Из шаблона" else "Из шаблона «${template.title}»", action = link("Выбрать шаблон", "taskTemplates")))
        (task?.photo ?: template?.photo)?.let { add(Card("Фото задания", photo = it)) }
    }
    // Create and edit differ in their label and Operation. The edit action carries the task id,
    // while create sends an empty id.
    return page(if (task == null) "Новое задание" else "Изменить задание", back, cards, fields, listOf(action(if (task == null) "Опубликовать" else "Сохранить", if (task == null) Operation.TASK_CREATE else Operation.TASK_EDIT, task?.id.orEmpty(), inserted)), task?.id.orEmpty())
}

/**
 * Shows the template's amount and opens the task form prefilled from it.
 */
private fun templateCard(template: TaskTemplate) = Card(
    template.title,
    formatJalmenix(template.amount),
    link("Заполнить из шаблона", "taskFromTemplate", template.id),
    icon = template.icon,
)

/**
 * One form for new and existing rewards. Defaults for a new one: surprise "false", kind ONCE and
 * 24 ticket hours. Back goes to the shop for a new reward and to the reward page otherwise.
 */
private fun rewardForm(reward: Reward?): Screen {
    val cards = listOfNotNull(reward?.photo?.let { Card("Фото награды", photo = it) })
    return page(if (reward == null) "Новая награда" else "Изменить награду", if (reward == null) "shop" else "reward", cards, listOf(
        input("title", "Название", reward?.title),
        input("description", "Описание (необязательно)", reward?.description, "area"),
        input("price", "Цена", reward?.price, "number"),
        choices("surprise", "Сюрприз", (reward?.surprise == true).toString(), "false" to "Нет", "true" to "Да"),
        input("hint", "Публичная подсказка для сюрприза", reward?.hint),
        choices("rewardKind", "Тип награды", (reward?.kind ?: RewardKind.ONCE).id, *RewardKind.entries.map { it.id to it.label }.toTypedArray()),
        input("ticketHours", "Часов на покупку после первого билета", reward?.ticketHours ?: 24, "number"),
        Input("icon", "Иконка награды", "rewardIcon", reward?.icon.orEmpty(), listOf(Option("", "Без иконки")) + RewardIcon.entries.map { Option(it.id, it.label) }),
        input("photo", "Фото награды", type = "photo"),
    ), listOf(action(if (reward == null) "Опубликовать" else "Сохранить", if (reward == null) Operation.REWARD_CREATE else Operation.REWARD_EDIT, reward?.id.orEmpty())), reward?.id.orEmpty())
}

// Surprise rewards without their own icon get the surprise icon.
private fun rewardIcon(reward: Reward) = reward.icon ?: if (reward.surprise) RewardIcon.SURPRISE.id else null

/**
 * Builds a reward page whose cards and actions depend on the viewer's role, ticket state, balance
 * and whether the sale has closed.
 */
private fun rewardView(reward: Reward, parent: Boolean, balance: Int): Screen {
    val closesAt=reward.closesAt;val cards = buildList {
        // A reward with ticketHours is sold per ticket. Its price gets " за билет" and the card is
        // drawn as TICKET.
        add(Card(formatJalmenix(reward.price)+if(reward.ticketHours!=null)" за билет" else "", reward.description, photo = reward.photo, icon = rewardIcon(reward), paper = if (reward.ticketHours!=null) PaperRole.TICKET else PaperRole.NOTE))
        if (reward.kind == RewardKind.PERMANENT) add(Card("Постоянная награда", "Можно купить несколько раз."))
        if (reward.kind == RewardKind.ONCE && !reward.alreadyBought) add(Card("Разовая награда", "Каждый ребёнок может купить её один раз."))
        // Only the first matching branch adds a card: closed beats a running countdown, and that
        // beats the general ticket explanation.
        when{reward.closed->add(Card(if(!parent&&!reward.hasTicket)"Продажа завершена. У тебя нет билета." else "Продажа завершена"))
            closesAt!=null->{add(Card("Куплено ${reward.ticketCount} из ${reward.participantCount}",timeMarker(closesAt)))}
            reward.ticketHours!=null->add(Card("Каждый ребёнок покупает свой билет","После первой покупки остаётся ${reward.ticketHours} ч. Идут те, кто купил билет."))
        }
        if(!parent&&reward.hasTicket)add(Card("Твой билет куплен",paper = PaperRole.GOOD))
        if(!parent&&reward.alreadyBought)add(Card("Ты уже купил эту награду",paper = PaperRole.GOOD))
        // The shortfall shows only when the child could otherwise buy. Example: price 50 and
        // balance 35 give "Не хватает" with 15.
        if (!parent && !reward.closed && !reward.hasTicket && !reward.alreadyBought && balance < reward.price) {
            add(Card("Не хватает ${formatJalmenix(reward.price - balance)}", paper = PaperRole.WARN))
        }
    }
    val actions = buildList {
        if (parent) {
            // Parents can edit only while no closing time is set. Once a countdown runs, the
            // publish toggle comes back only after the sale closes.
            if(closesAt==null)add(link("Изменить", "rewardEdit", reward.id))
            // The "published" value sent is the opposite of the current state, so the same action
            // both hides and publishes.
            if(closesAt==null||reward.closed)add(action(if (reward.published) "Скрыть" else "Опубликовать", Operation.REWARD_PUBLISH, reward.id, mapOf("published" to (!reward.published).toString())))
        } else if (!reward.closed && !reward.hasTicket && !reward.alreadyBought && balance >= reward.price) add(link("Купить", "buy", reward.id))
    }
    return page(reward.title, "shop", cards, actions = actions)
}

/**
 * The subtitle is the price followed by the participants' names, all joined with " · ".
 */
private fun orderCard(purchase: Purchase) = Card(
    purchase.title,
    (listOf(formatJalmenix(purchase.price)) + purchase.participants).joinToString(" · "),
    link("Открыть", "purchase", purchase.id),
    icon = purchase.icon,
    paper = statusPaper(purchase.status),
    stamp = stageLabel(purchase.status),
)

/**
 * Unread events get NOTE paper and a "Новое" stamp, read ones get plain ROW. Each event links to
 * the "event" route by its id.
 */
private fun eventsScreen(d:Dashboard):Screen{
    val cards=d.events.map{event->
        Card(event.label,timeMarker(event.time),link("Открыть","event",event.id),paper=if(event.read)PaperRole.ROW else PaperRole.NOTE,stamp=if(event.read)null else "Новое")
    }.ifEmpty{listOf(Card("Уведомлений пока нет",paper = PaperRole.NOTE))}
    // Back goes to the tasks tab, and "refresh" is offered as a link.
    return page("Уведомления","tasks",cards,actions=listOf(link("Обновить","refresh")))
}

/**
 * Parents open the member page of children and invited parents. Other viewers get a wallet link
 * only on child rows. Parent rows get no link.
 */
private fun familyScreen(d:Dashboard,parent:Boolean,children:List<Person>):Screen{
    val cards=d.members.map{person->
        Card(
            person.name,
            when(person.role){
                "child"->formatJalmenix(person.balance?:0)
                "invited"->"Приглашение родителя"
                else->"Родитель"
            },
            if(parent&&person.role in setOf("child","invited"))link("Открыть","member",person.id)
            else if(person.role=="child")link("Открыть кошелёк","wallet",person.id)
            else null,
            person.avatar,
            paper=PaperRole.PERSON,
        )
    }
    val actions=buildList{
        if(parent){
            add(link("Добавить ребёнка","childAdd"))
            // Invited parents count as non-children, so the invite link disappears once one parent
            // plus one invitation exist.
            if(d.members.count{it.role!="child"}<2)add(link("Пригласить второго родителя","parentAdd"))
        }else if(children.size>1)add(link("Подарить котиков","gift"))
    }
    return Screen("Семья",cards=cards,actions=actions)
}

/**
 * Parents with purchases see a purchases section first, then a header for the rewards. Otherwise
 * only rewards are listed.
 */
private fun shopScreen(d:Dashboard,parent:Boolean):Screen{
    val cards=buildList{
        if(parent&&d.purchases.isNotEmpty()){
            add(Card("Покупки",section=true))
            addAll(d.purchases.map(::orderCard))
            add(Card("Награды",section=true))
        }
        addAll(d.rewards.map{offer->
            // Only children see the description of a surprise reward.
            val hint=offer.description.takeIf{offer.surprise&&!parent&&it.isNotBlank()}
            Card(
                offer.title,
                listOfNotNull(hint,if(offer.kind==RewardKind.PERMANENT)"Постоянная награда" else null).joinToString(" · "),
                link("Открыть","reward",offer.id),
                offer.photo,
                rewardIcon(offer),
                paper=when{
                    // Ticket rewards take TICKET even when they are also surprises.
                    offer.ticketHours!=null->PaperRole.TICKET
                    offer.surprise->PaperRole.NOTE
                    else->PaperRole.ROW
                },
                stamp=formatJalmenix(offer.price)+if(offer.ticketHours!=null)" за билет" else "",
            )
        }.ifEmpty{listOf(Card("Наград пока нет",paper = PaperRole.NOTE))})
    }
    // Only parents get the link to add a reward.
    return Screen("Магазин",cards=cards,actions=if(parent)listOf(link("Добавить награду","rewardEdit")) else emptyList())
}

/**
 * Parents can mark a purchase delivered or start a refund only while it is pending. In every other
 * case the page has no actions.
 */
private fun purchaseView(purchase: Purchase, parent: Boolean, back: String): Screen = page(
    purchase.title,
    back,
    cards = listOf(Card(stageLabel(purchase.status), purchase.description, photo = purchase.photo, icon = purchase.icon, paper = statusPaper(purchase.status))) +
        if (purchase.participants.isEmpty()) emptyList() else listOf(Card("Участники", purchase.participants.joinToString(", "))),
    actions = if (parent && purchase.status == "pending") listOf(
        action("Отметить выданной", Operation.DELIVER, purchase.id),
        link("Отменить покупку", "refund", purchase.id),
    ) else emptyList(),
)

/**
 * Builds a wallet page and picks whose wallet it is as it goes.
 */
private fun walletScreen(d:Dashboard,children:List<Person>,id:String):Screen{
    val parent=d.profile.role=="parent"
    // A parent needs an id naming a child, so an empty or unknown id gives the "unavailable" page.
    // A child with another id sees that sibling, and with an empty or own id sees their own
    // profile.
    val child=(if(parent||(id.isNotEmpty()&&id!=d.profile.id))children.find{it.id==id} else d.profile)?:return page("Кошелёк недоступен","family")
    // A child looking at a sibling's wallet.
    val other=!parent&&child.id!=d.profile.id
    // The own wallet is a tab and gets no back link. A parent goes back to the member page, and a
    // sibling's wallet goes back to the family.
    val back=if(parent)link("Назад","member",id) else if(other)link("Назад","family") else null
    val cards=buildList{
        if(parent||other)add(Card(child.name,photo=child.avatar,paper=PaperRole.PERSON))
        // Only entries whose walletId matches the shown person are listed.
        val entries=d.entries.filter{it.walletId==child.id}
        if(entries.isNotEmpty()){
            add(Card("Операции",section=true))
            // The stamp shows a sign plus the absolute value: -20 becomes "−" then 20. Zero also
            // gets "−" and ROW paper.
            entries.forEach{add(Card(
                it.label,
                timeMarker(it.time),
                stamp=(if(it.amount>0)"+" else "−")+formatJalmenix(kotlin.math.abs(it.amount)),
                stampPaper=if(it.amount>0)PaperRole.GOOD else PaperRole.ROW,
            ))}
        }
        // The purchase list appears only on a child's own wallet, and it lists all dashboard
        // purchases.
        if(!parent&&!other&&d.purchases.isNotEmpty()){
            add(Card("Покупки",section=true))
            addAll(d.purchases.map(::orderCard))
        }
    }.ifEmpty{listOf(Card("Операций пока нет",paper = PaperRole.NOTE))}
    // The gift link preselects the sibling when viewing their wallet and nobody on one's own.
    val actions=if(!parent&&children.size>1)listOf(link("Подарить котиков","gift",if(other)child.id else "")) else emptyList()
    return Screen(if(!parent&&!other)"Кошелёк" else "Кошелёк · ${child.name}",balance=child.balance?:0,back=back,cards=cards,actions=actions)
}

/**
 * Times go into card text as a token, e.g. 1000 becomes "[time:1000]". No date formatting happens
 * here.
 */
private fun timeMarker(at:Long)="[time:$at]"
