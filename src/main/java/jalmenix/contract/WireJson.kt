package jalmenix.contract

import kotlinx.serialization.json.Json

/**
 * The JSON format of every wire type: an absent field takes its declared default, and keys this
 * side does not know are skipped.
 */
val wireJson: Json = Json { ignoreUnknownKeys = true }
