/*
 * Fixed set of task icons, each pairing a string id with a Russian display label.
 */
package jalmenix.contract

enum class TaskIcon(val id: String, val label: String) {
    WATERING("watering", "Цветы"),
    BACKPACK("backpack", "Рюкзак"),
    TOYS("toys", "Игрушки"),
    DISHES("dishes", "Посуда"),
    TRASH("trash", "Мусор"),
    HOMEWORK("homework", "Тетрадь")
}
