/*
 * Groups a named board's balance with its available and mine task lists.
 */
package jalmenix.client

data class TaskBoard(
    val name: String,
    val avatar: String?,
    val balance: Int,
    val available: List<BoardTask>,
    val mine: List<BoardTask>,
)
