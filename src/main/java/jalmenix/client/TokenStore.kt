package jalmenix.client

/** Reads and writes the stored token. */
interface TokenStore {
    /**
     * Both directions are nullable, so callers must handle an absent token.
     */
    fun read(): String?
    fun write(value: String?)
}
