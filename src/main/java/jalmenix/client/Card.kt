package jalmenix.client

import jalmenix.design.PaperRole

// Строка списка: заголовок, подпись, (опц.) действие, фото или значок; section отмечает заголовок секции.
data class Card(val title: String, val detail: String = "", val action: UiAction? = null, val photo: String? = null, val icon: String? = null, val section: Boolean = false,
                val paper: PaperRole = PaperRole.ROW,
                // Штамп строки и роль листка штампа (по умолчанию как у строки).
                val stamp: String? = null, val stampPaper: PaperRole = paper)
