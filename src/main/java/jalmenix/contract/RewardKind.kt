/*
 * Serializable reward kinds, each with a string id and a Russian display label.
 */
package jalmenix.contract

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RewardKind(val id: String, val label: String) {
    /**
     * SerialName encodes each kind as its lowercase string, matching id, instead of the constant
     * name.
     */
    @SerialName("once")
    ONCE("once", "Разовая"),

    @SerialName("permanent")
    PERMANENT("permanent", "Постоянная"),

    @SerialName("ticket")
    TICKET("ticket", "Каждый покупает свой билет")
}
