/*
 * Exposes LAN HTTP requests and hub discovery to the web page through the Capacitor bridge.
 * request turns the call's options into arguments for LanLinkClient.execute and resolves with its
 * status and body, or rejects with the code a LanLinkException carries. discover browses DNS-SD
 * for _http._tcp services, resolves each one found, passes it through HubRecord.from into a
 * per-call Collector, and after a clamped timeout on the main looper stops the browse and replies
 * with the collected hubs. The two methods share no state.
 */
package com.solverex.lanlink

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * ส่ง [LanLinkClient] และ [HubRecord] ให้หน้าเว็บของแอปผ่าน Capacitor bridge
 */
@CapacitorPlugin(name = "LanLink")
class LanLinkPlugin : Plugin() {
    /** options: method, url, headers (object ตามลำดับ), body, timeoutMs → {status, body} */
    @PluginMethod
    fun request(call: PluginCall) {
        // A missing headers object becomes an empty one, so the client gets an empty list rather
        // than null.
        val given = call.getObject("headers") ?: JSObject()
        // Pairs follow the key order the object gives, and optString hands each value over as a
        // string.
        val headers = given.keys().asSequence().map { it to given.optString(it) }.toList()
        try {
            // A new client serves each call. A missing method is passed as an empty string, while
            // url, body and timeout stay null and are left for execute to check.
            val result = LanLinkClient().execute(
                call.getString("method").orEmpty(), call.getString("url"), headers,
                call.getString("body"), call.getInt("timeoutMs")?.toLong(),
            )
            call.resolve(JSObject().put("status", result.status).put("body", result.body))
        } catch (e: LanLinkException) {
            // The exception's code becomes the rejection code the page reads, e.g.
            // UNSUPPORTED_SCHEME for an ftp URL.
            call.reject(e.message, e.code)
        }
    }

    /** หา hub ด้วย DNS-SD จนหมดเวลา timeoutMs → {hubs: [{hubId, name, url}]} ตามลำดับที่พบ */
    @PluginMethod
    fun discover(call: PluginCall) {
        val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        // Each discover call has its own collector. LanLinkPluginTest shows that it keeps the hubs
        // in the order found and lists a hub seen twice only once.
        val hubs = HubRecord.Collector()
        val browse = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                // A found service carries no TXT attributes, host or port until it is resolved.
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(s: NsdServiceInfo) {
                        // HubRecord.from yields null for anything that is not a usable hub, such
                        // as a null host, another proto or a public address.
                        hubs.add(HubRecord.from(s.serviceName, s.attributes, s.host?.hostAddress, s.port))
                    }

                    // A service that fails to resolve is simply absent from the reply.
                    override fun onResolveFailed(s: NsdServiceInfo, errorCode: Int) {}
                })
            }

            // Lost services stay in the list, and start failures go unreported; the timer still
            // replies with whatever was collected.
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        // hub คือ HTTP server ที่ TXT record บอกว่าเป็น hub
        nsd.discoverServices("_http._tcp", NsdManager.PROTOCOL_DNS_SD, browse)
        // The reply is driven by this timer alone, not by the browse. Its delay is timeoutMs
        // clamped: null gives DEFAULT_TIMEOUT_MS and 1 gives MIN_TIMEOUT_MS.
        Handler(Looper.getMainLooper()).postDelayed({
            // A browse that failed to start is no longer registered, so stopping it throws.
            runCatching { nsd.stopServiceDiscovery(browse) }
            val found = hubs.list().map { JSObject().put("hubId", it.hubId).put("name", it.name).put("url", it.url) }
            call.resolve(JSObject().put("hubs", JSArray(found)))
        }, LanLinkClient.clampTimeout(call.getInt("timeoutMs")?.toLong()))
    }
}
