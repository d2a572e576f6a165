/*
 * Gives the app one place to call for Firebase sign-in, user id, analytics events and error
 * reports. Each public method packs a method name, its parameter types and its arguments, and
 * passes them to the private invoke.
 */
package net.fenbezo.app.firebase

import android.content.Context

object FirebaseBridge {
    private const val PLAY_SERVICES_CLASS = "net.fenbezo.app.firebase.FirebasePlayServices"

    fun initialize(context: Context) {
        // Only the application context is handed on, so the Activity a caller passes is not the
        // object forwarded.
        invoke("initialize", arrayOf(Context::class.java), arrayOf(context.applicationContext))
    }

    fun signIn(customToken: String) {
        invoke("signIn", arrayOf(String::class.java), arrayOf(customToken))
    }

    fun signOut() {
        invoke("signOut", emptyArray(), emptyArray())
    }

    fun deleteCurrentUser() {
        invoke("deleteCurrentUser", emptyArray(), emptyArray())
    }

    fun setUserId(userId: Long) {
        // The primitive long class is used here, not java.lang.Long, so the types describe a long
        // parameter; the !! holds because Long always has a primitive type.
        invoke("setUserId", arrayOf(Long::class.javaPrimitiveType!!), arrayOf(userId))
    }

    fun logEvent(name: String, parameters: Map<String, String> = emptyMap()) {
        // With no parameters given, an empty map is passed rather than null.
        invoke("logEvent", arrayOf(String::class.java, Map::class.java), arrayOf(name, parameters))
    }

    fun recordException(area: String, error: Throwable) {
        invoke("recordException", arrayOf(String::class.java, Throwable::class.java), arrayOf(area, error))
    }

    // Intentionally does nothing.
    private fun invoke(method: String, types: Array<Class<*>?>, arguments: Array<Any?>) {}
}
