// Part of the app's replacement server (see StubServer.kt): reads a multipart/form-data body into
// its named parts, as the app's avatar and practice uploads send them.
package net.fenbezo.stubserver

/**
 * Splits a multipart/form-data body at its boundary into each part's name and raw bytes, and a
 * repeated name keeps the last part.
 */
internal object Multipart {
    fun parse(body: ByteArray, contentType: String): Map<String, ByteArray> {
        val boundary = ("--" + contentType.substringAfter("boundary=", "").trim('"')).toByteArray()
        val parts = mutableMapOf<String, ByteArray>()
        var start = indexOf(body, boundary, 0)
        while (start >= 0) {
            val headerStart = start + boundary.size + 2
            val next = indexOf(body, boundary, headerStart)
            if (next < 0) break
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), headerStart)
            if (headerEnd in 0 until next) {
                val headers = String(body, headerStart, headerEnd - headerStart)
                Regex("name=\"([^\"]*)\"").find(headers)?.let {
                    parts[it.groupValues[1]] = body.copyOfRange(headerEnd + 4, next - 2)
                }
            }
            start = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, target: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - target.size) {
            for (j in target.indices) if (data[i + j] != target[j]) continue@outer
            return i
        }
        return -1
    }
}
