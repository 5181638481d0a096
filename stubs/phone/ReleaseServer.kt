// Stand-in for the release server the app talks to (driver downloads, releases/latest, releases.atom):
// a small HTTP server on 127.0.0.1 over a folder with one folder per tag (its files and a notes.html).
package com.nx.android.phone

import com.nx.android.domain.UpdateVersion
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class ReleaseServer {
    private var server: HttpServer? = null

    /** Serves [folder] on a free port, points the app's `nx.release.base` at it and returns that base URL. */
    fun start(folder: File): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${http.address.port}"
        http.createContext("/") { ex -> ex.use { answer(it, folder, base) } }
        http.start()
        server = http
        System.setProperty("nx.release.base", base)
        return base
    }

    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty("nx.release.base")
    }

    private fun answer(ex: HttpExchange, folder: File, base: String) {
        val path = ex.requestURI.path
        val tags = folder.listFiles { f -> f.isDirectory }.orEmpty().map { it.name }
        val parts = path.removePrefix("/releases/").split('/')
        when {
            path == "/releases/latest" -> {
                // The newest tag that parses as a version; none → 404.
                val newest = tags.filter { UpdateVersion.parse(it) != null }.maxByOrNull { UpdateVersion.parse(it)!! }
                    ?: return send(ex, 404, null)
                ex.responseHeaders.add("Location", "$base/releases/tag/$newest")
                ex.sendResponseHeaders(302, -1)
            }
            // The page a redirect ends on: the check reads its URL, so it must answer 200.
            parts.size == 2 && parts[0] == "tag" && parts[1] in tags -> send(ex, 200, notes(folder, parts[1]).toByteArray())
            path == "/releases.atom" -> send(ex, 200, feed(folder, tags, base).toByteArray())
            parts.size == 3 && parts[0] == "download" && parts[1] in tags && File(folder, "${parts[1]}/${parts[2]}").isFile ->
                send(ex, 200, File(folder, "${parts[1]}/${parts[2]}").readBytes())
            else -> send(ex, 404, null)
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray?) {
        if (body == null || ex.requestMethod == "HEAD") return ex.sendResponseHeaders(code, -1)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun notes(folder: File, tag: String) = File(folder, "$tag/notes.html").takeIf { it.isFile }?.readText().orEmpty()

    /** An Atom feed with one entry per tag: its link and its notes as escaped HTML content. */
    private fun feed(folder: File, tags: List<String>, base: String): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">\n")
        tags.forEach { tag ->
            val html = notes(folder, tag).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            append("<entry><title>$tag</title><link rel=\"alternate\" type=\"text/html\" href=\"$base/releases/tag/$tag\"/>")
            append("<content type=\"html\">$html</content></entry>\n")
        }
        append("</feed>\n")
    }
}
