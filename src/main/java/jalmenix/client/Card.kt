package jalmenix.client

import jalmenix.design.PaperRole

// Строка списка: заголовок, подпись, (опц.) действие, фото или значок; header отмечает заголовок секции.
data class Card(val title: String, val detail: String = "", val action: UiAction? = null, val image: String? = null, val icon: String? = null, val header: Boolean = false,
                val mood: PaperRole = PaperRole.ROW,
                // Штамп строки и роль листка штампа (по умолчанию как у строки).
                val badge: String? = null, val badgeMood: PaperRole = mood)
