package net.fenbezo.app

import net.fenbezo.stubserver.StubServer
import org.junit.BeforeClass

/**
 * Starts the replacement server in-process, once per Robolectric sandbox, and points
 * BuildConfig.API_BASE_URL at it. Test classes extend this so that @BeforeClass runs before the
 * app's first class reads the setting.
 */
abstract class TestServer {
    companion object {
        private var started: StubServer? = null

        val server: StubServer
            get() = started ?: StubServer().start().also {
                System.setProperty("fenbezo.apiBaseUrl", it.baseUrl)
                started = it
            }

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server
        }
    }
}
