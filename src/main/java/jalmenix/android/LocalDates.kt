package jalmenix.android

import java.text.DateFormat
import java.util.Date

private val timeMarker = Regex("""\[time:(-?\d+)]""")

// Заменяет метки «[time:<мс>]» из Screens.kt датой и временем в часовом поясе устройства.
internal fun localDates(text: String): String = timeMarker.replace(text) { match ->
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(match.groupValues[1].toLong()))
}

// Строка срока на доске: «До [time:<мс>]» с местной датой.
internal fun String.boardDeadline(): String = localDates(this)
