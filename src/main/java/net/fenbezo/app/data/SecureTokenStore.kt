/*
 * Keeps the session as Gson JSON under one preferences key and the last email under another, so
 * read, save and clearSession touch only the session while rememberedEmail and rememberEmail touch
 * only the email.
 */
package net.fenbezo.app.data

import android.content.Context
import com.google.gson.Gson

/**
 * Keeps the signed-in session and the last email in the app's private preferences, which no other
 * app can read and which the backup rules leave out. Clearing the session keeps the email, so the
 * sign-in form can be filled in again.
 */
class SecureTokenStore(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /** A stored value that no longer parses counts as no session. */
    fun read(): TokenResponse? = preferences.getString(SESSION_KEY, null)?.let { raw ->
        runCatching { gson.fromJson(raw, TokenResponse::class.java) }.getOrNull()
    }

    fun save(session: TokenResponse) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after save already sees the new session.
        preferences.edit().putString(SESSION_KEY, gson.toJson(session)).apply()
    }

    fun clearSession() {
        preferences.edit().remove(SESSION_KEY).apply()
    }

    fun rememberedEmail(): String? = preferences.getString(EMAIL_KEY, null)

    fun rememberEmail(email: String) {
        preferences.edit().putString(EMAIL_KEY, email).apply()
    }

    private companion object {
        const val NAME = "secure_token_store"
        const val SESSION_KEY = "session"
        const val EMAIL_KEY = "remembered_email"
    }
}
