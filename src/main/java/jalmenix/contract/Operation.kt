/*
 * Serializable enum of operations, grouped by comments into family and identity, tasks, shop and
 * plumbing.
 */
package jalmenix.contract

import kotlinx.serialization.Serializable

/**
 * Entries serialize by name, so renaming one changes its wire value.
 */
@Serializable
enum class Operation {
    /* family & identity */
    FAMILY_CREATE, CHILD_ADD, PARENT_INVITE, CHILD_INVITE, INVITE_REVOKE,
    PROFILE_EDIT,
    /* family tasks */
    TASK_CREATE, TASK_EDIT, TASK_REMOVE, TASK_PROMOTE, TASK_EXTEND,
    TASK_CLAIM, TASK_RELEASE, TASK_SUBMIT, TASK_REVISE, TASK_APPROVE, TASK_PRICE,
    /* shop */
    REWARD_CREATE, REWARD_EDIT, REWARD_PUBLISH, BUY, DELIVER, REFUND, GIFT,
    /* plumbing */
    EVENT_READ, PUSH_REGISTER,
}
