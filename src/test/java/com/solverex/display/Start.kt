package com.solverex.display

import android.content.Context
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.WindowManager
import com.getcapacitor.MessageHandler
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import java.io.File
import java.net.InetAddress
import java.time.Duration

/**
 * The start, not a test (pom.xml leaves it out of the test run): `mvn test -Dtest=Start -Dstart=FILE`.
 * Starts MainActivity as Android would, then plays the two parts of the host that Robolectric lacks:
 * the page's script, posting each plugin call in FILE to the bridge, and the LAN, answering the app's
 * DNS-SD browsing with the services in FILE. The tests call the app through [call] too.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val file = JSONObject(File(System.getProperty("start")).readText())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val keptOn = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        println("started: page ${activity.bridge.webView.url}, screen kept on: $keptOn")
        val lan = file.optJSONArray("lan") ?: JSONArray()
        val services = (0 until lan.length()).map { lan.getJSONObject(it) }.map { s ->
            service(s.getString("name"), s.getString("host"), s.getInt("port"), s.getJSONObject("txt").let { txt ->
                txt.keys().asSequence().associateWith { txt.getString(it) }
            })
        }
        val calls = file.getJSONArray("calls")
        for (i in 0 until calls.length()) {
            val method = calls.getJSONObject(i).getString("method")
            val options = calls.getJSONObject(i).getJSONObject("options")
            println("LanLink.$method $options")
            println("  -> ${call(activity, method, options, services)}")
        }
    }

    companion object {
        private var callbackId = 0

        /** A service on the LAN as DNS-SD gives it, of type _http._tcp. */
        fun service(name: String, host: String, port: Int, txt: Map<String, String>) = NsdServiceInfo().apply {
            serviceName = name
            serviceType = "_http._tcp"
            this.host = InetAddress.getByName(host)
            this.port = port
            txt.forEach { (key, value) -> setAttribute(key, value) }
        }

        /**
         * Posts a LanLink call as Capacitor's page script does and returns what the bridge sends back to
         * the page; a discover call is answered with [lan], each service found and then resolved.
         */
        fun call(activity: MainActivity, method: String, options: JSONObject, lan: List<NsdServiceInfo> = listOf()): JSONObject {
            val web = shadowOf(activity.bridge.webView)
            val id = (++callbackId).toString()
            val message = JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", "LanLink").put("methodName", method).put("options", options)
            (web.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
            if (method == "discover") {
                val nsd = Shadow.extract<ShadowNsdManager>(activity.getSystemService(Context.NSD_SERVICE))
                await { nsd.getDiscoveryListeners("_http._tcp")?.isNotEmpty() == true }
                val browse = nsd.getDiscoveryListeners("_http._tcp")!!.last()
                for (service in lan) {
                    browse.onServiceFound(service)
                    nsd.getResolveListeners(service)!!.last().onServiceResolved(service)
                }
            }
            await { web.lastEvaluatedJavascript?.contains("\"callbackId\":\"$id\"") == true }
            return JSONObject(web.lastEvaluatedJavascript.substringAfter("fromNative(").removeSuffix(")"))
        }

        /** Runs the main looper, its clock too, until [done]; the plugin's own thread runs meanwhile. */
        private fun await(done: () -> Boolean) {
            val end = System.nanoTime() + 30_000_000_000
            while (!done()) {
                check(System.nanoTime() < end) { "no reply from the bridge" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(5)
            }
        }
    }
}
