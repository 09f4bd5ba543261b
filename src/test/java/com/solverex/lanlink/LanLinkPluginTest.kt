/*
 * Runs LanLinkPlugin through the real bridge using Start.call. request is tested against a JDK
 * HttpServer on loopback, and discover against shadow NSD services that are found and then
 * resolved. Replies are read as the page sees them, under data or under error.
 */
package com.solverex.lanlink

import com.solverex.display.MainActivity
import com.solverex.display.Start.Companion.call
import com.solverex.display.Start.Companion.service
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class LanLinkPluginTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun requestReachesTheHubAndRefusalsCarryTheirCode() {
        val hub = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Echoes the method, the URI, the X-Table header and the body, so the test sees exactly
        // what reached the server.
        hub.createContext("/") { ex ->
            val reply = "${ex.requestMethod} ${ex.requestURI} ${ex.requestHeaders.getFirst("X-Table")} " +
                ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val bytes = reply.toByteArray()
            // Passing a real length makes the server send Content-Length rather than chunked,
            // which HttpWire refuses.
            ex.sendResponseHeaders(if (ex.requestMethod == "POST") 201 else 200, bytes.size.toLong())
            ex.responseBody.write(bytes)
            ex.close()
        }
        hub.start()
        try {
            val url = "http://127.0.0.1:${hub.address.port}/orders"
            // Headers go as an object. The Thai body must survive UTF-8 in both directions.
            val post = call(activity, "request", JSONObject().put("method", "POST").put("url", url)
                .put("headers", JSONObject().put("X-Table", "7")).put("body", "ข้าวผัด"))
            assertEquals(201, post.getJSONObject("data").getInt("status"))
            assertEquals("POST /orders 7 ข้าวผัด", post.getJSONObject("data").getString("body"))
            val get = call(activity, "request", JSONObject().put("method", "GET").put("url", "$url?t=7"))
            assertEquals(200, get.getJSONObject("data").getInt("status"))
            // With no X-Table header getFirst yields null, printed as "null", and the empty body
            // leaves a trailing space.
            assertEquals("GET /orders?t=7 null ", get.getJSONObject("data").getString("body"))
        } finally {
            hub.stop(0)
        }
        // The hub has stopped by now, which does not matter here: the scheme is refused before any
        // network step, with success false and the code under error.
        val refused = call(activity, "request", JSONObject().put("method", "GET").put("url", "ftp://10.0.0.2/"))
        assertEquals(false, refused.getBoolean("success"))
        assertEquals("UNSUPPORTED_SCHEME", refused.getJSONObject("error").getString("code"))
    }

    @Test
    fun discoverListsEachHubOnceInTheOrderFound() {
        val hub = mapOf("proto" to HubRecord.PROTO)
        val kitchen = service("Kitchen", "10.0.0.5", 8080, hub + ("hub" to "kitchen-1"))
        // Printer has another proto and must be left out, and kitchen appears twice to test that
        // each hub is listed once.
        val lan = listOf(
            kitchen,
            service("Printer", "10.0.0.6", 631, mapOf("proto" to "ipp/1", "hub" to "printer")),
            service("Bar", "192.168.1.9", 80, hub + ("hub" to "bar-2")),
            kitchen,
        )
        val reply = call(activity, "discover", JSONObject().put("timeoutMs", 500), lan)
        // Slashes are unescaped because org.json writes them as \/.
        assertEquals(
            """[{"hubId":"kitchen-1","name":"Kitchen","url":"http://10.0.0.5:8080"},""" +
                """{"hubId":"bar-2","name":"Bar","url":"http://192.168.1.9:80"}]""",
            reply.getJSONObject("data").getJSONArray("hubs").toString().replace("\\/", "/"),
        )
    }
}
