/*
 * Tests MainActivity's four scan modes and its settings dialog end to end under Robolectric.
 * Settings are written to the "Settings" preferences, then a fresh activity is launched and its
 * scan button pressed. Network work runs on real threads, so tests use waitUntil until the scan
 * button is enabled again. Responders are LanHost, a JDK HttpServer, or Robolectric's NSD shadow,
 * whose callbacks the test calls directly.
 */
package com.example.networkscanner

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val lanHost = LanHost()

    @After
    fun stopLanHost() {
        runCatching { lanHost.stop() }
    }

    private fun scanWith(vararg values: Pair<String, String>): MainActivity {
        // commit writes synchronously, so startScan reads the new values. Only the given keys
        // change, and earlier ones stay.
        settings().edit().apply { values.forEach { (key, value) -> putString(key, value) } }.commit()
        val activity = launchApp() as MainActivity
        activity.findViewById<Button>(R.id.scanButton).performClick()
        return activity
    }

    /**
     * setScanningState(false) enables the button again, so an enabled button marks the end of a
     * scan.
     */
    private fun MainActivity.scanEnded() = findViewById<Button>(R.id.scanButton).isEnabled

    /**
     * Returns "" while the error layout is hidden, so an empty result means no error was shown.
     */
    private fun MainActivity.errorShown() =
        if (findViewById<View>(R.id.errorLayout).visibility == View.VISIBLE) findViewById<TextView>(R.id.errorTextView).text.toString() else ""

    @Test
    fun launcherOpensMainActivityWithEmptyList() {
        val activity = launchApp()
        assertTrue(activity is MainActivity)
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.deviceRecyclerView).adapter!!.itemCount)
        assertEquals("Appareils détectés : 0", activity.findViewById<TextView>(R.id.deviceCountTextView).text.toString())
    }

    @Test
    fun pingSweepListsTheReachableHostsOfTheWifiSubnet() {
        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"))
        val wifiManager = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifiManager).setConnectionInfo(wifiInfo)

        val activity = scanWith("network_scan_mode" to "Ping (ICMP)")
        assertFalse(activity.scanEnded())
        waitUntil(60_000) { activity.scanEnded() }

        assertEquals(254, activity.deviceList.size)
        assertTrue(activity.deviceList.any { it.ip == "127.0.0.1" && it.mac == "Non disponible" })
        assertEquals("Appareils détectés : 254", activity.deviceCountTextView.text.toString())
        assertEquals("Scan réseau terminé", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The NSD shadow records listeners instead of searching, so the test calls onServiceFound and
     * the resolve callback itself. Resolving the same service twice still lists it once, with
     * "N/A" as MAC. After 3 s the scan has ended, the discovery listener is gone, no error shows
     * and the end toast appears.
     */
    @Test
    fun mdnsScanResolvesFoundServicesOnceAndStopsAfterItsDuration() {
        val activity = scanWith("network_scan_mode" to "mDNS (Multicast)", "mdns_scan_duration" to "3")
        val nsd = shadowOf(activity.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val discovery = nsd.getDiscoveryListeners("_http._tcp.")!!.single()

        val service = NsdServiceInfo().apply { serviceName = "imprimante"; serviceType = "_http._tcp." }
        discovery.onServiceFound(service)
        val resolved = NsdServiceInfo().apply { serviceName = "imprimante"; host = InetAddress.getByName("127.0.0.7") }
        val resolver = nsd.getResolveListeners(service)!!.single()
        resolver.onServiceResolved(resolved)
        resolver.onServiceResolved(resolved)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(MainActivity.Device("imprimante", "127.0.0.7", "N/A")), activity.deviceList)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(activity.scanEnded())
        assertTrue(nsd.getDiscoveryListeners("_http._tcp.").isNullOrEmpty())
        assertEquals("", activity.errorShown())
        assertEquals("Scan mDNS terminé", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scansThatFindNothingSayWhy() {
        // mDNS with no service, and a duration that is not a number (the default, 4 s, applies).
        val mdns = scanWith("network_scan_mode" to "mDNS (Multicast)", "mdns_scan_duration" to "")
        // At 3 s of looper time the default 4 s has not passed, so the scan still runs; one more
        // second ends it with the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(mdns.scanEnded())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(mdns.errorShown().startsWith("Aucun service mDNS"))

        // SSDP with no responder.
        val ssdp = scanWith("network_scan_mode" to "SSDP (UPnP)", "ssdp_scan_duration" to "1")
        waitUntil { ssdp.scanEnded() }
        assertTrue(ssdp.errorShown().startsWith("Aucun appareil SSDP"))

        // The companion software not running.
        val software = scanWith("network_scan_mode" to "Scan Logiciel", "software_ip_address" to "127.0.0.1")
        waitUntil { software.scanEnded() }
        assertTrue(software.errorShown().startsWith("Erreur lors de la connexion au logiciel externe"))

        // The companion software answering an empty list.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 5000), 0)
        server.createContext("/scan") { exchange ->
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("[]".toByteArray()) }
        }
        server.start()
        try {
            val empty = scanWith("network_scan_mode" to "Scan Logiciel")
            waitUntil { empty.scanEnded() }
            assertEquals("Le logiciel externe n'a détecté aucun appareil.", empty.errorShown())
        } finally {
            server.stop(0)
        }
    }

    /**
     * LanHost answers the M-SEARCH so that the single device's name starts with the JVM's os.name,
     * and it logs the request's sender.
     */
    @Test
    fun ssdpScanListsTheResponderByItsServerHeader() {
        lanHost.start()
        val activity = scanWith("network_scan_mode" to "SSDP (UPnP)", "ssdp_scan_duration" to "2")
        waitUntil { activity.scanEnded() }

        val device = activity.deviceList.single()
        assertEquals("127.0.0.1", device.ip)
        assertTrue(device.name.startsWith(System.getProperty("os.name")))
        assertEquals("", activity.errorShown())
        assertTrue(lanHost.log.contains("M-SEARCH from 127.0.0.1"))
    }

    @Test
    fun softwareScanListsTheHostsOfTheCompanionAndARowOpensControl() {
        lanHost.start()
        val activity = scanWith("network_scan_mode" to "Scan Logiciel", "software_ip_address" to "127.0.0.1")
        waitUntil { activity.scanEnded() }

        val device = activity.deviceList.single { it.ip == "127.0.0.1" }
        assertEquals("00:00:00:00:00:00", device.mac)
        assertEquals("Appareils détectés : ${activity.deviceList.size}", activity.deviceCountTextView.text.toString())

        val list = activity.findViewById<RecyclerView>(R.id.deviceRecyclerView)
        // Measuring and laying out the list at 480 by 800 makes it bind rows, so
        // findViewHolderForAdapterPosition returns a holder to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(activity.deviceList.indexOf(device))!!.itemView.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ControlActivity::class.java.name, started.component!!.className)
        assertEquals(device.name, started.getStringExtra("DEVICE_NAME"))
        assertEquals("127.0.0.1", started.getStringExtra("DEVICE_IP"))
        assertEquals(device.mac, started.getStringExtra("DEVICE_MAC"))
    }

    /**
     * Position 3 of the mode spinner is saved as "Scan Logiciel", with the typed address; closing
     * the dialog writes both. Reopening restores the selection and shows only the address row,
     * hiding the mDNS and SSDP duration rows.
     */
    @Test
    fun settingsDialogSavesTheModeAndRestoresItWithItsRows() {
        val activity = launchApp() as MainActivity
        var dialog = activity.openSettings()
        assertTrue(dialog.findViewById<TextView>(R.id.textView_version).text.endsWith(" 1.0"))
        dialog.findViewById<Spinner>(R.id.networkScanModeSpinner).setSelection(3)
        dialog.findViewById<EditText>(R.id.adresseipEditText).setText("127.0.0.1")
        dialog.findViewById<Button>(R.id.close_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Scan Logiciel", settings().getString("network_scan_mode", null))
        assertEquals("127.0.0.1", settings().getString("software_ip_address", null))

        dialog = activity.openSettings()
        assertEquals("Scan Logiciel", dialog.findViewById<Spinner>(R.id.networkScanModeSpinner).selectedItem)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.adresseiplayout).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.mdnsDurationLayout).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.ssdpDurationLayout).visibility)
    }
}
