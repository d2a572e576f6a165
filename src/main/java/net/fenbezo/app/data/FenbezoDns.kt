/*
 * Resolves host names for OkHttp by asking the wrapped resolver first. Only when that resolver
 * throws UnknownHostException does it fall back to fixed addresses, and only for one host. Other
 * hosts, and any other exception, propagate unchanged.
 */
package net.fenbezo.app.data

import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException

class FenbezoDns(
    private val systemDns: Dns = Dns.SYSTEM,
) : Dns {
    // Uses fixed addresses for the app host when the system resolver fails.
    override fun lookup(hostname: String): List<InetAddress> {
        return try {
            systemDns.lookup(hostname)
        } catch (error: UnknownHostException) {
            val fallbackAddresses = fallbackAddresses(hostname)
            if (fallbackAddresses.isEmpty()) {
                throw error
            }
            fallbackAddresses
        }
    }

    /**
     * Matches the host case-insensitively and returns an empty list for any other host, which
     * lookup treats as having no fallback. getByAddress builds each address without a network
     * query and tags it with the requested hostname.
     */
    internal fun fallbackAddresses(hostname: String): List<InetAddress> {
        if (!hostname.equals(FENBEZO_HOST, ignoreCase = true)) {
            return emptyList()
        }
        return FALLBACK_IPV4.map { address ->
            InetAddress.getByAddress(hostname, address)
        }
    }

    private companion object {
        const val FENBEZO_HOST = "brushwork.example"

        private val FALLBACK_IPV4 = listOf(
            byteArrayOf(203.toByte(), 0.toByte(), 113.toByte(), 10.toByte()),
            byteArrayOf(100.toByte(), 64.toByte(), 0.toByte(), 2.toByte()),
        )
    }
}
