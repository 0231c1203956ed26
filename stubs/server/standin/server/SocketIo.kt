// Stand-in for the push/chat socket host (not served here): polling-only Engine.IO 3 + Socket.IO 4 on the stand-in's HttpServer.
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import java.util.UUID

/** One polling client: its query (pkid, sessionId, ...), the engine packets waiting for its next GET, and its chat rooms. */
class IoClient(val sid: String, val query: Map<String, String>) {
    val pkid: String? get() = query["pkid"]
    val out = ArrayList<String>()
    val rooms = HashSet<String>()
    var closed = false
    var lastActive = System.currentTimeMillis()
}

/**
 * Engine.IO v3 over long-polling only (handshake offers no upgrades) and Socket.IO packets on the default namespace.
 * Payloads are `<length>:<packet>` text (or the v3 binary framing on POSTs). [onEvent] receives app events with an
 * optional ack; [emit] sends events, optionally asking for an ack. [onConnect] gives the connectionConfig payload, or null to refuse.
 */
class SocketIo(
    private val onConnect: (IoClient) -> JsonElement?,
    private val onEvent: (IoClient, String, JsonArray, ((List<JsonElement?>) -> Unit)?) -> Unit
) {
    private val lock = Object()
    private val clients = LinkedHashMap<String, IoClient>()
    private val acks = HashMap<Int, (JsonArray) -> Unit>()
    private var ackSeq = 0
    var pollHoldMs = 8000L

    /** Open clients; one that has not polled for a minute (gone without a close) no longer counts. */
    fun clients(): List<IoClient> = synchronized(lock) { clients.values.filter { !it.closed && System.currentTimeMillis() - it.lastActive < 60000 } }

    fun emit(c: IoClient, event: String, vararg args: JsonElement?, onAck: ((JsonArray) -> Unit)? = null) {
        val arr = JsonArray().apply { add(event); args.forEach { add(it ?: JsonNull.INSTANCE) } }
        synchronized(lock) {
            var id = ""
            if (onAck != null) { ackSeq++; acks[ackSeq] = onAck; id = ackSeq.toString() }
            send(c, "42$id$arr")
        }
    }

    /** The server ends the client's namespace connection (it will not reconnect by itself). */
    fun disconnect(c: IoClient) = send(c, "41")

    private fun send(c: IoClient, packet: String) = synchronized(lock) { c.out.add(packet); lock.notifyAll() }

    fun handle(ex: HttpExchange) {
        val q = query(ex.requestURI.rawQuery)
        val sid = q["sid"]
        if (sid == null) {
            val c = IoClient(UUID.randomUUID().toString().replace("-", ""), q)
            // The namespace connect (or its refusal) goes out with the next poll, after the client has opened; the client
            // is listed only then, so no event reaches it before its connect.
            val config = onConnect(c)
            if (config == null) send(c, "44\"4004\"") else { send(c, "40"); emit(c, "connectionConfig", config) }
            synchronized(lock) { clients[c.sid] = c }
            reply(ex, 200, payload(listOf("0{\"sid\":\"${c.sid}\",\"upgrades\":[],\"pingInterval\":25000,\"pingTimeout\":20000}")))
            log("socket open ${c.sid} pkid=${c.pkid}")
            return
        }
        val c = synchronized(lock) { clients[sid] }
        if (c == null || c.closed) return reply(ex, 400, "{\"code\":1,\"message\":\"Session ID unknown\"}", "application/json")
        c.lastActive = System.currentTimeMillis()
        if (ex.requestMethod == "POST") {
            val body = ex.requestBody.readBytes()
            val binary = ex.requestHeaders.getFirst("Content-Type")?.contains("octet-stream") == true
            for (p in if (binary) decodeBinary(body) else decodeText(String(body, Charsets.UTF_8))) packet(c, p)
            return reply(ex, 200, "ok", "text/html")
        }
        val packets = synchronized(lock) {
            var waited = 0L // counted, not clocked: a test sandbox may stop the clock
            while (c.out.isEmpty() && !c.closed && waited < pollHoldMs) { lock.wait(200); waited += 200 }
            val taken = if (c.out.isEmpty()) listOf(if (c.closed) "1" else "6") else ArrayList(c.out)
            c.out.clear(); taken
        }
        reply(ex, 200, payload(packets))
    }

    private fun packet(c: IoClient, p: String) {
        if (p.isEmpty()) return
        when (p[0]) {
            '2' -> send(c, "3" + p.substring(1))
            '1' -> synchronized(lock) { c.closed = true; clients.remove(c.sid); lock.notifyAll() }
            '4' -> message(c, p.substring(1))
        }
    }

    /** A Socket.IO packet: type, [nsp,], [ack id], JSON data. */
    private fun message(c: IoClient, s: String) {
        if (s.isEmpty()) return
        var i = 1
        if (i < s.length && s[i] == '/') { val comma = s.indexOf(',', i); i = if (comma < 0) s.length else comma + 1 }
        val idStart = i
        while (i < s.length && s[i].isDigit()) i++
        val id = s.substring(idStart, i).toIntOrNull()
        val data = if (i < s.length) JsonParser().parse(s.substring(i)) else JsonNull.INSTANCE
        when (s[0]) {
            '1' -> synchronized(lock) { c.rooms.clear() }
            '2' -> {
                val arr = data.asJsonArray
                val name = arr[0].asString
                arr.remove(0)
                val ack = if (id == null) null else { res: List<JsonElement?> ->
                    send(c, "43$id" + JsonArray().apply { res.forEach { add(it ?: JsonNull.INSTANCE) } })
                }
                try { onEvent(c, name, arr, ack) } catch (e: Exception) { log("socket event $name failed: $e") }
            }
            '3' -> { val cb = synchronized(lock) { acks.remove(id) }; cb?.invoke(if (data.isJsonArray) data.asJsonArray else JsonArray()) }
        }
    }

    private fun payload(packets: List<String>) = packets.joinToString("") { "${it.length}:$it" }

    private fun decodeText(s: String): List<String> {
        val res = ArrayList<String>()
        var i = 0
        while (i < s.length) {
            val colon = s.indexOf(':', i)
            if (colon < 0) break
            val n = s.substring(i, colon).toInt()
            res.add(s.substring(colon + 1, colon + 1 + n)); i = colon + 1 + n
        }
        return res
    }

    /** v3 binary payload: <0|1><length digits as bytes><0xFF><data>; only string packets are expected. */
    private fun decodeBinary(b: ByteArray): List<String> {
        val res = ArrayList<String>()
        var i = 0
        while (i < b.size) {
            val isString = b[i].toInt() == 0; i++
            var n = 0
            while (b[i].toInt() and 0xFF != 0xFF) { n = n * 10 + b[i]; i++ }
            i++
            if (isString) res.add(String(b, i, n, Charsets.UTF_8))
            i += n
        }
        return res
    }

    private fun reply(ex: HttpExchange, code: Int, text: String, type: String = "text/plain; charset=UTF-8") {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        fun query(raw: String?): Map<String, String> = (raw ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('='); java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        fun log(s: String) = println("[standin] $s")
        fun str(e: JsonElement?): String? = if (e == null || e.isJsonNull) null else if (e.isJsonPrimitive) e.asString else e.toString()
        fun prim(v: Any?): JsonElement = when (v) { null -> JsonNull.INSTANCE; is Number -> JsonPrimitive(v); is Boolean -> JsonPrimitive(v); else -> JsonPrimitive(v.toString()) }
    }
}
