package jalmenix.client

/** One choice of an Input: the value sent and the label shown. */
data class Option(val value: String, val label: String)
