package jalmenix.client

/**
 * Bundles a UiAction with field values, photo strings, a key and an uploaded list that starts
 * empty.
 */
internal data class Pending(
    val action: UiAction,
    val fields: Map<String, String>,
    val photos: List<String>,
    val key: String,
    val uploaded: List<String> = emptyList(),
)
