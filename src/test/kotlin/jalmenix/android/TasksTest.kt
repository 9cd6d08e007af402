/*
 * Covers the task lifecycle. A parent creates tasks from a template and from scratch, then edits,
 * promotes, re-prices, extends and deletes them. A picked deadline keeps its local day and time, a
 * child claims, releases, submits and sees feedback, and a parent approves one result and sends
 * another back.
 */
package jalmenix.android

import androidx.compose.ui.test.hasText
import jalmenix.contract.Operation
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TasksTest : AppHarness() {
    @Test fun parentCreatesEditsPromotesExtendsAndRemovesTasks() {
        val (parent, kids) = family("Маша", "Петя")
        signInParent()
        tap("Создать задание")
        tap("Из шаблона")
        tap("Полить цветы")
        see("Из шаблона «Полить цветы»")
        // Audience set to one child, Петя; checked below as kids[1].id.
        tap("Один ребёнок")
        tap("Петя")
        tap("Выбрать дату")
        tap("Готово")
        // The deadline is cleared and then picked again, so the task still ends up with one.
        tap("Убрать срок")
        tap("Выбрать дату")
        tap("Готово")
        tap("Мусор")
        tap("Фото задания")
        pickPhotos(1)
        // The template is saved here so the later create-from-template flow finds it under
        // Семейные.
        tap("Сохранить как шаблон")
        tap("Опубликовать")
        see("Активные")
        tap("Создать задание")
        type("Название", "Пропылесосить")
        type("Награда одному ребёнку", "25")
        // Each-child mode makes one task per child, so two children give two tasks.
        tap("Каждый ребёнок")
        tap("Опубликовать")
        see("Пропылесосить")
        val tasks = parent.dashboard().tasks
        assertEquals(2, tasks.count { it.title == "Пропылесосить" && it.each })
        tasks.first { it.title == "Полить цветы" }.run {
            assertEquals(listOf(kids[1].id, "trash"), listOf(audience, icon))
            assert(deadline != null && photo != null)
        }
        tap("Полить цветы")
        see("Петя")
        tap("Изменить")
        type("Название", "Полить все цветы")
        tap("Сохранить")
        see("Полить все цветы")
        tap("Повысить награду")
        tap("Опубликовать повышение")
        see("20 котиков")
        tap("Изменить награду")
        type("Новая награда", "30")
        tap("Сохранить награду")
        see("30 котиков")
        val task = parent.dashboard().tasks.first { it.title == "Полить все цветы" }
        // Петя claims the task from his phone, and the pull lets the parent screen reflect the
        // claim.
        childPhone(parent, kids[1]).command(Operation.TASK_CLAIM, task.id)
        pull()
        tap("Изменить срок")
        tap("Сохранить срок")
        tap("Удалить задание")
        // The second tap on the same label confirms the deletion.
        tap("Удалить задание")
        gone("Полить все цветы")
        tap("Создать задание")
        tap("Из шаблона")
        see("Семейные")
        tap("Полить цветы")
        tap("Опубликовать")
        see("Активные")
        // A task created from the saved template takes its photo.
        assert(parent.dashboard().tasks.last().photo != null)
    }

    @Test fun pickedDeadlineKeepsTheLocalDayAndTime() {
        val zone = TimeZone.getDefault()
        // Sets a non-UTC default zone so the picker's date conversion is exercised; the finally
        // block restores it for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Vladivostok"))
        try {
            // Epoch millis for 08:00 Vladivostok time on the given January day.
            fun at(day: Int) = ZonedDateTime.of(2027, 1, day, 8, 0, 0, 0, ZoneId.of("Asia/Vladivostok")).toInstant().toEpochMilli()
            val (parent, _) = family("Маша")
            parent.command(Operation.TASK_CREATE, null, "title" to "Полить цветы", "amount" to "10", "deadline" to "${at(5)}")
            signInParent()
            tap("Полить цветы")
            tap("Изменить")
            tap(hasText("Jan 5, 2027, 8:00", substring = true), "the deadline")
            tap("Sunday, January 10, 2027")
            tap("Готово")
            tap("Сохранить")
            see("Jan 10, 2027, 8:00")
            // Picking January 10 must keep 08:00 local time, so the stored deadline equals at(10)
            // exactly.
            assertEquals(at(10), parent.dashboard().tasks.single().deadline)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test fun childClaimsReleasesSubmitsAndSeesFeedback() {
        val (parent, kids) = family("Маша")
        parent.command(Operation.TASK_CREATE, null, "title" to "Убрать комнату", "amount" to "40", "mode" to "one")
        parent.command(Operation.TASK_CREATE, null, "title" to "Покормить кота", "amount" to "10", "mode" to "one")
        join(parent.code(kids[0]))
        see("Покормить кота")
        tap("Убрать комнату")
        tap("Взять задание")
        // Releasing and then claiming again shows a released task can be retaken.
        tap("Отказаться")
        tap("Взять задание")
        tap("Отправить результат")
        type("Комментарий (необязательно)", "Готово!")
        tap("Прикрепить до 5 фото")
        pickPhotos(2)
        tap("Отправить на проверку")
        see("На проверке")
        val task = parent.dashboard().tasks.first { it.title == "Убрать комнату" }
        assertEquals(2, task.proofs.size)
        // The revision deadline is two hours ahead (7,200,000 ms).
        parent.command(Operation.TASK_REVISE, task.id, "feedback" to "Под кроватью", "deadline" to "${now + 7_200_000}")
        pull()
        see("Пояснение родителя")
        see("Под кроватью")
    }

    @Test fun parentApprovesOrSendsBack() {
        val (parent, kids) = family("Маша")
        val child = childPhone(parent, kids[0])
        submitted(parent, child, "Вынести мусор", 15)
        submitted(parent, child, "Сделать уроки", 20)
        signInParent()
        see("На проверке")
        tap("Вынести мусор")
        see("Сделано")
        tap("Подтвердить и начислить 15 котиков")
        tap("Назад")
        tap("Сделать уроки")
        tap("Не до конца выполнено")
        type("Что нужно доделать", "Ещё задача 3")
        tap("Отправить пояснение")
        see("Нужно доделать")
        tap("Семья")
        see("15 котиков")
        // Only the approval creates a ledger entry, 15. Sending back adds no entry and leaves the
        // stage at "revision".
        assertEquals(listOf(15), parent.dashboard().entries.map { it.amount })
        assertEquals("revision", parent.dashboard().tasks.first { it.title == "Сделать уроки" }.stage)
    }
}
