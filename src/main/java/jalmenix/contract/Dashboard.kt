package jalmenix.contract

import kotlinx.serialization.Serializable

/**
 * Полное состояние текущего пользователя.
 */
@Serializable
data class Dashboard(
    val profile: Person,
    val family: String?,
    val members: List<Person> = emptyList(),
    val tasks: List<Task> = emptyList(),
    val rewards: List<Reward> = emptyList(),
    val purchases: List<Purchase> = emptyList(),
    val entries: List<Entry> = emptyList(),
    val events: List<Event> = emptyList(),
    val taskTemplates: List<TaskTemplate> = emptyList(),
)
