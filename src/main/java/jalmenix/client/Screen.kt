/*
 * Describes one rendered screen as immutable data: title, optional balance, navigation, cards,
 * input fields, actions and flags for busy and loading states. Callers pass the currently entered
 * values to visibleFields to decide which inputs to show, and call paperAction for each action to
 * choose its styling role.
 */
package jalmenix.client

import jalmenix.design.PaperAction
import jalmenix.design.PaperRole

data class Screen(
    val title: String,
    val header: String = "",
    val balance: Int? = null,
    val back: UiAction? = null,
    val tabs: List<UiAction> = emptyList(),
    val cards: List<Card> = emptyList(),
    val fields: List<Input> = emptyList(),
    val actions: List<UiAction> = emptyList(),
    val busy: Boolean = false,
    val message: String = "",
    val identity: String = "",
    val activeTab: String = "",
    val taskBoard: TaskBoard? = null,
    val messagePaper: PaperRole = PaperRole.NOTE,
    val sendingCode: Boolean = false,
    val showLoading: Boolean = false,
    val titleAction: UiAction? = null,
    val avatar: String? = null,
    val unreadEvents: Boolean = false,
) {
    /**
     * Keeps only fields whose controlling field has the required value, preferring the entered
     * value over the field's default; for example, with no entered rewardKind and a default of
     * "ticket", ticketHours stays visible.
     */
    fun visibleFields(values: Map<String, String>): List<Input> = fields.filter {
        // If the controlling value cannot be found, audience stays visible while ticketHours and
        // hint are hidden; keys not listed here are always shown.
        when (it.key) {
            // Audience is shown only while mode is unset or "one".
            "audience" -> values.valueOf("mode", this)?.let { mode -> mode == "one" } ?: true
            "ticketHours" -> values.valueOf("rewardKind", this) == "ticket"
            "hint" -> values.valueOf("surprise", this) == "true"
            else -> true
        }
    }

    /**
     * Removal, refund, revoke and logout keys are destructive at any position; any other action is
     * primary only at index 0, so an action at index 2 is secondary.
     */
    fun paperAction(action: UiAction, index: Int): PaperAction = when (action.key) {
        "logout", "refund", "taskRemove", "do:REFUND", "do:INVITE_REVOKE", "do:TASK_REMOVE" ->
            PaperAction.DESTRUCTIVE
        else -> if (index == 0) PaperAction.PRIMARY else PaperAction.SECONDARY
    }
}

/** Value entered for [key], falling back to the field's own value. */
private fun Map<String, String>.valueOf(key: String, screen: Screen): String? =
    this[key] ?: screen.fields.firstOrNull { it.key == key }?.value
