// Replacement for the ntfy server, which can't be reached here. It listens on 127.0.0.1
// (a free port), takes POST /<topic> with the message as its body, keeps each topic's
// messages and serves them back with GET /<topic>/raw?poll=1, one message a line.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class NtfyServer : AutoCloseable {
    private val topics = ConcurrentHashMap<String, MutableList<String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.trim('/')
            val (status, body) = when {
                exchange.requestMethod == "POST" && path.isNotEmpty() && '/' !in path -> {
                    topics.computeIfAbsent(path) { CopyOnWriteArrayList() }.add(exchange.requestBody.readBytes().decodeToString())
                    200 to ""
                }
                // The query is not read, so poll=1 changes nothing here and every kept message
                // comes back at once. A real ntfy server, asked for /raw without poll, keeps the
                // response open to stream new messages.
                exchange.requestMethod == "GET" && path.endsWith("/raw") ->
                    200 to topics[path.removeSuffix("/raw")].orEmpty().joinToString("\n")
                else -> 404 to ""
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
