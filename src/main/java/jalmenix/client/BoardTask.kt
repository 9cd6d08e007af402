package jalmenix.client

// Задача на доске: состояние, стадия, сумма и необязательный значок.
data class BoardTask(val id: String, val title: String, val detail: String, val status: String, val stage: String, val amount: Int, val icon: String?)
