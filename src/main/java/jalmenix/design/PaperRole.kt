/*
 * Lists eight roles as plain constants with no attached values or behaviour.
 */
package jalmenix.design

enum class PaperRole {
    ROW,
    NOTE,
    TICKET,
    VOUCHER,
    PERSON,
    GOOD,
    WARN,
    BAD,
}
