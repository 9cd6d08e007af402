package jalmenix.contract

import kotlinx.serialization.Serializable

/** Шаблон задачи. */
@Serializable
data class TaskTemplate(
    val id: String,
    val title: String,
    val description: String,
    val amount: Int,
    val mode: String,
    val audience: String? = null,
    val icon: String? = null,
    val photo: String? = null,
)
