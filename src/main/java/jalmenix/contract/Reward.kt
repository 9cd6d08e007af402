package jalmenix.contract

import kotlinx.serialization.Serializable

/**
 * Витрина: постоянные товары (ticketHours == null) и билеты-розыгрыши (ticketHours != null).
 * [closesAt] — момент автозакрытия.
 */
@Serializable
data class Reward(
    val id: String,
    val title: String,
    val description: String,
    val price: Int,
    val published: Boolean,
    /** Длительность билета: задана — товар является розыгрышем; null — постоянный товар. */
    val ticketHours: Int? = null,
    val closesAt: Long? = null,         // момент автозакрытия
    val closed: Boolean = false,
    val ticketCount: Int = 0,
    val participantCount: Int = 0,
    val hasTicket: Boolean = false,
    val photo: String? = null,
    val surprise: Boolean = false,
    val hint: String = "",
    /** По умолчанию выводится из [ticketHours]: PERMANENT или TICKET. */
    val kind: RewardKind = if (ticketHours == null) RewardKind.PERMANENT else RewardKind.TICKET,
    val alreadyBought: Boolean = false,
    val icon: String? = null
)
