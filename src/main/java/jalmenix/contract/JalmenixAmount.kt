package jalmenix.contract

/** Russian plural of «котик». Pure functions. */
fun jalmenixName(balance: Int): String {
    val mod100 = balance % 100
    // Teens override the last digit: 112 gives «котиков», 22 gives «котика».
    if (mod100 in 11..14) return "котиков"
    return when (balance % 10) {
        1 -> "котик"
        2, 3, 4 -> "котика"
        else -> "котиков"
    }
}

/** «<balance> <jalmenix-name>» -- e.g. "42 котика". `formatJalmenix(100)` is "100 котиков". */
fun formatJalmenix(amount: Int): String = "$amount ${jalmenixName(amount)}"
