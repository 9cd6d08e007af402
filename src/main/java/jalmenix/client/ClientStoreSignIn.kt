/*
 * Signs in with a code (email verification for authVerify, invite otherwise), saves the response
 * and reloads.
 */
package jalmenix.client

import jalmenix.contract.AuthRequest

internal suspend fun ClientStore.signInWithCode(action: UiAction, values: Map<String, String>) {
    val response = if (action.key == "authVerify") auth(AuthRequest("verify", email, values["code"].orEmpty())) else auth(AuthRequest("invite", values["code"].orEmpty()))
    save(response)
    load(true)
}
