/*
 * Declares a serializable task record with required identity, text, stage and amount fields and
 * optional extras that default to null or false.
 */
package jalmenix.contract

import kotlinx.serialization.Serializable

/**
 * If proofs is omitted, it defaults to a one-element list holding proof, or an empty list when
 * proof is null.
 */
@Serializable
data class Task(
    val id: String,
    val title: String,
    val description: String,
    val stage: String,
    val amount: Int,
    val deadline: Long? = null,
    val audience: String? = null,
    val assignee: String? = null,
    val each: Boolean = false,
    val photo: String? = null,
    val proof: String? = null,
    val comment: String? = null,
    val feedback: String? = null,
    val promotionEnd: Long? = null,
    val icon: String? = null,
    val proofs: List<String> = listOfNotNull(proof)
)
