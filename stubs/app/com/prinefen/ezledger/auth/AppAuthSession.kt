package com.prinefen.ezledger.auth

/**
 * Stand-in for the vendor's sign-in, which cannot be had here: the session is the account and
 * access token that the host hands in through the settings ezledger.auth.email and
 * ezledger.auth.token (system properties); without a token the app is signed out.
 */
data class AppAuthSession(val accountEmail: String = "", val accessToken: String = "") {
    val isSignedIn: Boolean
        get() = accessToken.isNotBlank()

    companion object {
        fun fromSettings(): AppAuthSession = AppAuthSession(
            accountEmail = System.getProperty("ezledger.auth.email").orEmpty(),
            accessToken = System.getProperty("ezledger.auth.token").orEmpty(),
        )
    }
}
