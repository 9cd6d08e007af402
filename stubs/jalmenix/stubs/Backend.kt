/*
 * Stand-in for the app's backend, which can't be had here: a small working server on loopback that
 * serves exactly the /v1 calls ClientStore makes, with its whole state in memory. Written from the
 * client's calls and screens; not the product's server.
 * Start it on its own: see README ("The stand-in backend").
 */
package jalmenix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import jalmenix.contract.AuthRequest
import jalmenix.contract.AuthResponse
import jalmenix.contract.Command
import jalmenix.contract.CommandResult
import jalmenix.contract.Dashboard
import jalmenix.contract.Entry
import jalmenix.contract.Event
import jalmenix.contract.Failure
import jalmenix.contract.Operation
import jalmenix.contract.Person
import jalmenix.contract.PhotoGrant
import jalmenix.contract.PhotoReference
import jalmenix.contract.Purchase
import jalmenix.contract.Reward
import jalmenix.contract.RewardKind
import jalmenix.contract.Task
import jalmenix.contract.TaskTemplate
import jalmenix.contract.wireJson
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import kotlinx.serialization.KSerializer

/** A refusal with its status and the Failure body the client decodes. */
class Refusal(val status: Int, val failure: Failure) : Exception(failure.message)

private fun refuse(message: String, status: Int = 400, code: String = "error", currentPrice: Int? = null): Nothing =
    throw Refusal(status, Failure(message, code, currentPrice))

class Member(val id: String, var name: String, var role: String, var family: String?, val email: String? = null) {
    var avatar: String? = null
    var balance = 0
}

private class Session(val person: String, val access: String, val refresh: String, val issued: Long)

/** An access token lasts this long; the refresh token then gets a new one. */
const val ACCESS_MILLIS = 15 * 60_000L

private class Offer(var reward: Reward, val family: String) {
    val buyers = mutableSetOf<String>()
    val tickets = mutableListOf<String>()
    var sale: String? = null
}

class Backend(private val clock: () -> Long = System::currentTimeMillis) {
    private val random = SecureRandom()
    val members = linkedMapOf<String, Member>()
    private val families = mutableMapOf<String, String>()
    private val parentsByEmail = mutableMapOf<String, String>()
    private val codes = mutableMapOf<String, String>()
    private val sessions = mutableListOf<Session>()
    private val invitations = mutableMapOf<String, String>()
    private val tasks = linkedMapOf<String, Task>()
    private val taskFamily = mutableMapOf<String, String>()
    private val baseAmounts = mutableMapOf<String, Int>()
    private val offers = linkedMapOf<String, Offer>()
    private val purchases = linkedMapOf<String, Pair<String, Purchase>>()
    private val buyers = mutableMapOf<String, MutableList<String>>()
    private val entries = mutableListOf<Pair<String, Entry>>()
    private val events = mutableListOf<Pair<String, Event>>()
    private val templates = mutableListOf<Pair<String, TaskTemplate>>()
    private val photos = mutableMapOf<String, ByteArray>()
    private val grants = mutableMapOf<String, String>()
    private val done = mutableMapOf<Pair<String, String>, CommandResult>()
    /** Push tokens by member, as PUSH_REGISTER stores them. */
    val pushTokens = mutableMapOf<String, MutableList<Pair<String, String>>>()
    private var counter = 0

    private fun newId(prefix: String) = "$prefix${++counter}"
    private fun secret(length: Int) = (1..length).joinToString("") { random.nextInt(10).toString() }

    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/v1/") { exchange -> handle(exchange) }
        start()
    }

    /** Answers one exchange; start() serves every /v1 call through it. */
    fun handle(exchange: HttpExchange) = exchange.use {
        val (status, body) = try {
            200 to route(exchange)
        } catch (refusal: Refusal) {
            refusal.status to json(Failure.serializer(), refusal.failure)
        } catch (bad: IllegalArgumentException) {
            400 to json(Failure.serializer(), Failure(bad.message ?: "Неверный запрос."))
        }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun <T> json(serializer: KSerializer<T>, value: T) = wireJson.encodeToString(serializer, value).encodeToByteArray()

    private fun route(exchange: HttpExchange): ByteArray {
        val path = exchange.requestURI.path.removePrefix("/v1")
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes()
        tick()
        return when {
            method == "POST" && path == "/auth" -> json(AuthResponse.serializer(), auth(wireJson.decodeFromString(AuthRequest.serializer(), body.decodeToString())))
            method == "POST" && path == "/logout" -> {
                val session = session(exchange)
                sessions.removeAll { it === session }
                "{}".encodeToByteArray()
            }
            method == "GET" && path == "/dashboard" -> json(Dashboard.serializer(), dashboard(caller(exchange)))
            method == "POST" && path == "/command" -> {
                val caller = caller(exchange)
                val key = exchange.requestHeaders.getFirst("Idempotency-Key") ?: refuse("Нет ключа команды.")
                val command = wireJson.decodeFromString(Command.serializer(), body.decodeToString())
                // A repeated key returns the first result and changes nothing.
                val result = done[caller.id to key] ?: execute(caller, command).also { done[caller.id to key] = it }
                json(CommandResult.serializer(), result)
            }
            method == "POST" && path == "/photos" -> {
                caller(exchange)
                if (body.isEmpty()) refuse("Пустое фото.")
                val id = newId("photo")
                photos[id] = body
                json(PhotoReference.serializer(), PhotoReference(id))
            }
            method == "GET" && path.matches(Regex("/photos/[^/]+/grant")) -> {
                caller(exchange)
                val id = path.split('/')[2]
                if (id !in photos) refuse("Фото не найдено.", 404)
                val grant = secret(24)
                grants[grant] = id
                json(PhotoGrant.serializer(), PhotoGrant(grant))
            }
            method == "GET" && path.matches(Regex("/photos/[^/]+")) -> {
                val id = path.split('/')[2]
                val grant = exchange.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("grant=") }?.removePrefix("grant=")
                if (grant == null || grants[grant] != id) refuse("Нет допуска к фото.", 403)
                photos.getValue(id)
            }
            else -> refuse("Нет такого адреса.", 404)
        }
    }

    private fun session(exchange: HttpExchange): Session {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return sessions.firstOrNull { it.access == token && clock() - it.issued < ACCESS_MILLIS } ?: refuse("Войди снова.", 401)
    }

    private fun caller(exchange: HttpExchange): Member = members.getValue(session(exchange).person)

    private fun signIn(person: String): AuthResponse {
        val session = Session(person, secret(32), secret(32), clock())
        sessions += session
        return AuthResponse(session.access, session.refresh)
    }

    private fun auth(request: AuthRequest): AuthResponse = when (request.kind) {
        "email" -> {
            val address = request.value.trim().lowercase()
            if (!address.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) refuse("Проверь адрес почты.")
            val code = secret(6)
            codes[address] = code
            // A local server hands the code back instead of mailing it.
            AuthResponse(demoCode = code)
        }
        "verify" -> {
            val address = request.value.trim().lowercase()
            if (codes[address] == null || codes[address] != request.code.filter(Char::isDigit)) refuse("Неверный код.")
            codes.remove(address)
            val id = parentsByEmail.getOrPut(address) {
                newId("parent").also { members[it] = Member(it, address.substringBefore('@'), "parent", null, address) }
            }
            signIn(id)
        }
        "invite" -> {
            val person = invitations.remove(request.value.filter(Char::isDigit)) ?: refuse("Код приглашения недействителен.")
            val member = members.getValue(person)
            if (member.role == "invited") {
                member.role = "parent"
                member.email?.let { parentsByEmail[it] = member.id }
            }
            signIn(person)
        }
        "refresh" -> {
            val old = sessions.firstOrNull { it.refresh == request.value } ?: refuse("Войди снова.", 401)
            sessions.remove(old)
            signIn(old.person)
        }
        else -> refuse("Неизвестный способ входа.")
    }

    /** Time-driven changes: deadlines pass, promotions end, ticket sales close. */
    private fun tick() {
        val now = clock()
        tasks.values.toList().forEach { task ->
            var next = task
            if (task.promotionEnd != null && task.promotionEnd!! <= now) next = next.copy(amount = baseAmounts.remove(task.id) ?: task.amount, promotionEnd = null)
            if (task.deadline != null && task.deadline!! < now && task.stage in setOf("available", "working", "revision")) next = next.copy(stage = "expired")
            tasks[task.id] = next
        }
        offers.values.forEach { offer ->
            val closesAt = offer.reward.closesAt ?: return@forEach
            if (offer.reward.closed || closesAt > now) return@forEach
            offer.reward = offer.reward.copy(closed = true)
            offer.sale?.let { sale ->
                val (family, purchase) = purchases.getValue(sale)
                if (purchase.status == "reserved") purchases[sale] = family to purchase.copy(status = "pending")
                notify(parents(family), "Продажа билетов закрыта: ${purchase.title}", "purchase", sale)
            }
        }
    }

    private fun family(of: Member) = of.family ?: refuse("Сначала создай семью.")
    private fun inFamily(family: String) = members.values.filter { it.family == family }
    private fun parents(family: String) = inFamily(family).filter { it.role == "parent" }.map { it.id }
    private fun children(family: String) = inFamily(family).filter { it.role == "child" }

    private fun notify(people: List<String>, label: String, target: String, item: String) {
        people.forEach { events += it to Event(newId("event"), label, clock(), target, item, false) }
    }

    private fun book(member: Member, amount: Int, label: String) {
        member.balance += amount
        entries += member.family.orEmpty() to Entry(newId("entry"), amount, label, clock(), member.id)
    }

    private fun dashboard(me: Member): Dashboard {
        val family = me.family
        val parent = me.role == "parent"
        val people = if (family == null) emptyList() else inFamily(family)
        fun person(m: Member) = Person(m.id, m.name, m.role, m.avatar, if (m.role == "child") m.balance else null)
        return Dashboard(
            profile = person(me),
            family = family?.let(families::get),
            members = people.map(::person),
            tasks = tasks.values.filter { taskFamily[it.id] == family && (parent || it.assignee == me.id || (it.assignee == null && (it.audience == null || it.audience == me.id))) },
            rewards = offers.values.filter { it.family == family && (parent || it.reward.published) }.map { offer ->
                // A child reads a surprise's public hint in place of what it is.
                val description = if (!parent && offer.reward.surprise) offer.reward.hint else offer.reward.description
                offer.reward.copy(description = description, hasTicket = me.id in offer.tickets, alreadyBought = offer.reward.kind == RewardKind.ONCE && me.id in offer.buyers)
            },
            purchases = purchases.filter { (id, sale) -> sale.first == family && (parent || me.id in buyers[id].orEmpty()) }.map { it.value.second },
            entries = entries.filter { it.first == family && family != null }.map { it.second },
            events = events.filter { it.first == me.id }.map { it.second }.reversed(),
            taskTemplates = templates.filter { it.first == family && family != null }.map { it.second },
        )
    }

    private fun Map<String, String>.text(key: String, what: String) = this[key]?.trim()?.takeIf { it.isNotEmpty() } ?: refuse("Укажи $what.")
    private fun Map<String, String>.amount(key: String) = this[key]?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: refuse("Укажи число котиков больше нуля.")
    private fun Map<String, String>.time(key: String) = this[key]?.trim()?.takeIf { it.isNotEmpty() }?.let { it.toLongOrNull() ?: refuse("Неверная дата.") }
    private fun Map<String, String>.optional(key: String) = this[key]?.trim()?.takeIf { it.isNotEmpty() }

    private fun requireParent(me: Member) { if (me.role != "parent") refuse("Это может только родитель.", 403) }
    private fun requireChild(me: Member) { if (me.role != "child") refuse("Это может только ребёнок.", 403) }

    private fun invite(member: Member): CommandResult {
        var code: String
        do code = secret(8) while (code in invitations)
        invitations[code] = member.id
        return CommandResult(member.id, code)
    }

    private fun task(me: Member, id: String?): Task {
        val task = tasks[id] ?: refuse("Задание не найдено.", 404)
        if (taskFamily[task.id] != me.family) refuse("Задание не найдено.", 404)
        return task
    }

    private fun stage(task: Task, vararg allowed: String) { if (task.stage !in allowed) refuse("Задание сейчас в другом состоянии.", 409) }

    private fun offer(me: Member, id: String?): Offer = offers[id]?.takeIf { it.family == me.family } ?: refuse("Награда не найдена.", 404)

    private fun purchase(me: Member, id: String?): Purchase = purchases[id]?.takeIf { it.first == me.family }?.second ?: refuse("Покупка не найдена.", 404)

    private fun execute(me: Member, command: Command): CommandResult {
        val f = command.fields
        val id = command.id
        return when (command.operation) {
            Operation.FAMILY_CREATE -> {
                requireParent(me)
                if (me.family != null) refuse("Семья уже создана.", 409)
                val family = newId("family")
                families[family] = f.text("name", "название семьи")
                val childName = f.text("child", "имя ребёнка")
                me.family = family
                val child = Member(newId("child"), childName, "child", family).also { members[it.id] = it }
                invite(child)
            }
            Operation.CHILD_ADD -> {
                requireParent(me)
                invite(Member(newId("child"), f.text("name", "имя"), "child", family(me)).also { members[it.id] = it })
            }
            Operation.PARENT_INVITE -> {
                requireParent(me)
                val family = family(me)
                if (inFamily(family).count { it.role != "child" } >= 2) refuse("В семье уже два родителя.", 409)
                val email = f.text("email", "почту").lowercase()
                if (email in parentsByEmail) refuse("Этот адрес уже занят.", 409)
                invite(Member(newId("parent"), f.text("name", "имя"), "invited", family, email).also { members[it.id] = it })
            }
            Operation.CHILD_INVITE -> {
                requireParent(me)
                invite(members[id]?.takeIf { it.family == me.family && it.role != "parent" } ?: refuse("Участник не найден.", 404))
            }
            Operation.INVITE_REVOKE -> {
                requireParent(me)
                if (members[id]?.family != me.family) refuse("Участник не найден.", 404)
                invitations.values.removeAll { it == id }
                CommandResult(id)
            }
            Operation.PROFILE_EDIT -> {
                me.name = f.text("name", "имя")
                f.optional("photo")?.let { me.avatar = it }
                CommandResult(me.id)
            }
            Operation.TASK_CREATE -> {
                requireParent(me)
                val family = family(me)
                val each = f["mode"] == "each"
                val audience = f.optional("audience")?.takeIf { !each }
                if (audience != null && children(family).none { it.id == audience }) refuse("Ребёнок не найден.", 404)
                val draft = Task(
                    "", f.text("title", "название"), f["description"].orEmpty().trim(), "available", f.amount("amount"),
                    deadline = f.time("deadline"), audience = audience, each = each, icon = f.optional("icon"),
                    // A task filled from a family template keeps the template's photo unless it gets its own.
                    photo = f.optional("photo") ?: templates.firstOrNull { it.first == family && it.second.id == f["templateId"] }?.second?.photo,
                )
                val audiences = if (each) children(family).map { it.id }.ifEmpty { refuse("Сначала добавь ребёнка.") } else listOf(audience)
                val ids = audiences.map { child ->
                    newId("task").also { taskId ->
                        tasks[taskId] = draft.copy(id = taskId, audience = child)
                        taskFamily[taskId] = family
                        notify(child?.let(::listOf) ?: children(family).map { it.id }, "Новое задание: ${draft.title}", "task", taskId)
                    }
                }
                if (f["saveTemplate"] == "true") templates += family to TaskTemplate(newId("template"), draft.title, draft.description, draft.amount, if (each) "each" else "one", audience, draft.icon, draft.photo)
                CommandResult(ids.first())
            }
            Operation.TASK_EDIT -> {
                requireParent(me)
                val task = task(me, id)
                stage(task, "available")
                val audience = if (task.each) task.audience else f.optional("audience")
                tasks[task.id] = task.copy(
                    title = f.text("title", "название"), description = f["description"].orEmpty().trim(), amount = f.amount("amount"),
                    deadline = f.time("deadline"), audience = audience, icon = f.optional("icon"), photo = f.optional("photo") ?: task.photo,
                )
                CommandResult(task.id)
            }
            Operation.TASK_REMOVE -> {
                requireParent(me)
                tasks.remove(task(me, id).id)
                CommandResult(id)
            }
            Operation.TASK_PROMOTE -> {
                requireParent(me)
                val task = task(me, id)
                stage(task, "available")
                val amount = f.amount("amount")
                if (amount <= task.amount) refuse("Новая награда должна быть больше.")
                val until = f.time("until") ?: refuse("Укажи срок повышения.")
                baseAmounts.putIfAbsent(task.id, task.amount)
                tasks[task.id] = task.copy(amount = amount, promotionEnd = until)
                CommandResult(task.id)
            }
            Operation.TASK_EXTEND -> {
                requireParent(me)
                val task = task(me, id)
                stage(task, "expired", "working", "revision")
                val deadline = f.time("deadline") ?: refuse("Укажи новый срок.")
                if (deadline <= clock()) refuse("Срок должен быть в будущем.")
                val stage = if (task.stage == "expired") (if (task.assignee == null) "available" else "working") else task.stage
                tasks[task.id] = task.copy(deadline = deadline, stage = stage)
                CommandResult(task.id)
            }
            Operation.TASK_CLAIM -> {
                requireChild(me)
                val task = task(me, id)
                stage(task, "available")
                if (task.audience != null && task.audience != me.id) refuse("Это задание для другого ребёнка.", 403)
                tasks[task.id] = task.copy(stage = "working", assignee = me.id)
                CommandResult(task.id)
            }
            Operation.TASK_RELEASE -> {
                requireChild(me)
                val task = task(me, id)
                stage(task, "working")
                if (task.assignee != me.id) refuse("Это не твоё задание.", 403)
                tasks[task.id] = task.copy(stage = "available", assignee = null)
                CommandResult(task.id)
            }
            Operation.TASK_SUBMIT -> {
                requireChild(me)
                val task = task(me, id)
                stage(task, "working", "revision")
                if (task.assignee != me.id) refuse("Это не твоё задание.", 403)
                val proofs = f.optional("photos")?.split(',')?.filter(String::isNotBlank) ?: task.proofs
                tasks[task.id] = task.copy(stage = "review", comment = f["comment"].orEmpty().trim(), proofs = proofs, proof = proofs.firstOrNull())
                notify(parents(family(me)), "${me.name} отправил результат: ${task.title}", "task", task.id)
                CommandResult(task.id)
            }
            Operation.TASK_REVISE -> {
                requireParent(me)
                val task = task(me, id)
                stage(task, "review")
                val deadline = f.time("deadline")
                if (deadline != null && deadline <= clock()) refuse("Срок должен быть в будущем.")
                tasks[task.id] = task.copy(stage = "revision", feedback = f.text("feedback", "что нужно доделать"), deadline = deadline)
                notify(listOfNotNull(task.assignee), "Нужно доделать: ${task.title}", "task", task.id)
                CommandResult(task.id)
            }
            Operation.TASK_APPROVE -> {
                requireParent(me)
                val task = task(me, id)
                stage(task, "review")
                val child = members.getValue(task.assignee!!)
                tasks[task.id] = task.copy(stage = "done")
                book(child, task.amount, task.title)
                notify(listOf(child.id), "Задание принято: +${task.amount}", "wallet", child.id)
                CommandResult(task.id)
            }
            Operation.TASK_PRICE -> {
                requireParent(me)
                val task = task(me, id)
                stage(task, "available", "working", "revision", "review")
                tasks[task.id] = task.copy(amount = f.amount("amount"), promotionEnd = null)
                baseAmounts.remove(task.id)
                CommandResult(task.id)
            }
            Operation.REWARD_CREATE, Operation.REWARD_EDIT -> {
                requireParent(me)
                val family = family(me)
                val kind = RewardKind.entries.firstOrNull { it.id == f["rewardKind"] } ?: RewardKind.ONCE
                val hours = if (kind == RewardKind.TICKET) f.amount("ticketHours") else null
                val surprise = f["surprise"] == "true"
                val existing = if (command.operation == Operation.REWARD_EDIT) offer(me, id) else null
                if (existing?.reward?.closesAt != null) refuse("Продажа уже идёт.", 409)
                val reward = Reward(
                    existing?.reward?.id ?: newId("reward"), f.text("title", "название"), f["description"].orEmpty().trim(), f.amount("price"),
                    existing?.reward?.published ?: true, ticketHours = hours, surprise = surprise, hint = if (surprise) f["hint"].orEmpty().trim() else "",
                    kind = kind, icon = f.optional("icon"), photo = f.optional("photo") ?: existing?.reward?.photo,
                )
                if (existing == null) offers[reward.id] = Offer(reward, family) else existing.reward = reward
                if (existing == null) notify(children(family).map { it.id }, "Новая награда: ${reward.title}", "reward", reward.id)
                CommandResult(reward.id)
            }
            Operation.REWARD_PUBLISH -> {
                requireParent(me)
                val offer = offer(me, id)
                if (offer.reward.closesAt != null && !offer.reward.closed) refuse("Продажа уже идёт.", 409)
                offer.reward = offer.reward.copy(published = f["published"] == "true")
                CommandResult(offer.reward.id)
            }
            Operation.BUY -> {
                requireChild(me)
                val offer = offer(me, id)
                val reward = offer.reward
                if (!reward.published || reward.closed) refuse("Награда недоступна.", 409)
                if (f["price"]?.toIntOrNull() != reward.price) refuse("Цена изменилась: ${reward.price}.", 409, "price_changed", reward.price)
                if (reward.kind == RewardKind.ONCE && me.id in offer.buyers) refuse("Ты уже купил эту награду.", 409)
                if (reward.kind == RewardKind.TICKET && me.id in offer.tickets) refuse("Билет уже куплен.", 409)
                if (me.balance < reward.price) refuse("Не хватает котиков.", 409)
                book(me, -reward.price, "Покупка: ${reward.title}")
                offer.buyers += me.id
                val family = family(me)
                // A bought surprise stays one until it is handed over: its purchase reads the public hint.
                val description = if (reward.surprise) reward.hint else reward.description
                val purchase = if (reward.kind == RewardKind.TICKET) {
                    offer.tickets += me.id
                    val sale = offer.sale ?: newId("purchase").also { sale ->
                        offer.sale = sale
                        offer.reward = reward.copy(closesAt = clock() + reward.ticketHours!! * 3_600_000L)
                        purchases[sale] = family to Purchase(sale, reward.title, reward.price, "reserved", emptyList(), description, reward.photo, reward.icon)
                    }
                    val (_, current) = purchases.getValue(sale)
                    purchases[sale] = family to current.copy(participants = current.participants + me.name)
                    buyers.getOrPut(sale) { mutableListOf() } += me.id
                    offer.reward = offer.reward.copy(ticketCount = offer.tickets.size, participantCount = children(family).size)
                    sale
                } else {
                    newId("purchase").also {
                        purchases[it] = family to Purchase(it, reward.title, reward.price, "pending", listOf(me.name), description, reward.photo, reward.icon)
                        buyers[it] = mutableListOf(me.id)
                    }
                }
                notify(parents(family), "${me.name} купил: ${reward.title}", "purchase", purchase)
                CommandResult(purchase)
            }
            Operation.DELIVER, Operation.REFUND -> {
                requireParent(me)
                val purchase = purchase(me, id)
                if (purchase.status !in setOf("pending", "reserved")) refuse("Покупка уже закрыта.", 409)
                val family = family(me)
                val buyers = buyers[purchase.id].orEmpty().map(members::getValue)
                val refund = command.operation == Operation.REFUND
                if (refund) buyers.forEach { book(it, purchase.price, "Возврат: ${purchase.title}") }
                purchases[purchase.id] = family to purchase.copy(status = if (refund) "cancelled" else "delivered")
                notify(buyers.map { it.id }, (if (refund) "Покупка отменена: " else "Награда выдана: ") + purchase.title, "purchase", purchase.id)
                CommandResult(purchase.id)
            }
            Operation.GIFT -> {
                requireChild(me)
                val recipient = members[f["recipient"]]?.takeIf { it.family == me.family && it.role == "child" && it.id != me.id } ?: refuse("Получатель не найден.", 404)
                val amount = f.amount("amount")
                if (amount > me.balance) refuse("Не хватает котиков.", 409)
                book(me, -amount, "Подарок для ${recipient.name}")
                book(recipient, amount, "Подарок от ${me.name}")
                notify(listOf(recipient.id), "${me.name} подарил тебе котиков: $amount", "wallet", recipient.id)
                CommandResult(recipient.id)
            }
            Operation.EVENT_READ -> {
                val index = events.indexOfFirst { it.first == me.id && it.second.id == id }
                if (index < 0) refuse("Уведомление не найдено.", 404)
                events[index] = me.id to events[index].second.copy(read = true)
                CommandResult(id)
            }
            Operation.PUSH_REGISTER -> {
                pushTokens.getOrPut(me.id) { mutableListOf() } += f.text("platform", "платформу") to f.text("token", "токен")
                CommandResult(me.id)
            }
        }
    }
}

/** Starts the stand-in on loopback: the port is the first argument, 18480 without one. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 18480
    Backend().start(port)
    println("Stand-in backend on http://127.0.0.1:$port")
}
