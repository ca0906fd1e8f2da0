// Stand-in for the app's sign-in service, a server that is not rebuilt here. It answers a sign-in by
// phone number as the service's reply would: a fresh access token, its type, and the UserInfo of
// that phone. No code is sent or checked, and nothing leaves the device.
package com.dalnoren.hulitong.net.api

import java.util.UUID

object LoginApi {

    data class LoginResult(val accessToken: String, val tokenType: String?, val user: UserInfo?)

    fun login(phone: String): LoginResult = LoginResult(
        accessToken = UUID.randomUUID().toString(),
        tokenType = "bearer",
        // One phone always gets the same user id.
        user = UserInfo(UUID.nameUUIDFromBytes(phone.toByteArray()).toString(), null, phone, null, null),
    )
}
