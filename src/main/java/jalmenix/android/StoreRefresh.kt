package jalmenix.android

import jalmenix.client.ClientStore

// Ссылка на обновление хранилища.
internal class StoreRefresh(private val store: ClientStore) : () -> Unit {
    /**
     * Usable wherever a no-argument callback is expected; every invocation refreshes the store.
     */
    override fun invoke() = store.refresh()
}
