/*
 * Scans the local network by one of four methods chosen in the "Settings" preferences and lists
 * what it finds. startScan resets the shared list, map and count, disables the scan button, and
 * starts the chosen scanner. Ping sweep, SSDP and the external software run in coroutines of
 * scanScope, while mDNS registers an NSD discovery listener plus a timer. Scanners report through
 * the public members: they fill discoveredDevices and deviceList, update deviceCountTextView, and
 * call displayError, stopMdnsSsdpScans and setScanningState(false) to end a scan. The adapter
 * reads deviceList directly and opens ControlActivity for a tapped row.
 */
package com.example.networkscanner

import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Écran de scan du réseau local. Les scanners (ping, mDNS, SSDP, logiciel externe) remplissent
 * deviceList et discoveredDevices, puis rendent le bouton de scan avec setScanningState(false).
 */
class MainActivity : AppCompatActivity(), SettingsDialogFragment.SettingsDialogListener {

    /**
     * Compared by value, so two entries with the same name, IP and MAC are equal.
     */
    data class Device(val name: String, val ip: String, val mac: String)

    // Filled from the scanners' background threads as well as from the main thread.
    val discoveredDevices: MutableMap<String, Device> = ConcurrentHashMap()
    /**
     * Read by position by the adapter. As RecyclerView requires, each change has to be followed by
     * a notification to deviceAdapter on the main thread.
     */
    val deviceList = mutableListOf<Device>()
    val deviceAdapter = DeviceAdapter()
    lateinit var deviceCountTextView: TextView
    private lateinit var scanButton: Button
    private lateinit var errorLayout: View
    private lateinit var errorTextView: TextView

    /**
     * Main is the default dispatcher, so code not switched to IO can touch views. SupervisorJob
     * keeps one failed child from cancelling the scope and the other scans.
     */
    private val scanScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Non-null only while an mDNS discovery is registered. Every access holds the activity's
     * monitor, because it is cleared from an NSD callback as well as from stopMdnsSsdpScans.
     */
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        scanButton = findViewById(R.id.scanButton)
        deviceCountTextView = findViewById(R.id.deviceCountTextView)
        errorLayout = findViewById(R.id.errorLayout)
        errorTextView = findViewById(R.id.errorTextView)
        val deviceRecyclerView: RecyclerView = findViewById(R.id.deviceRecyclerView)
        deviceRecyclerView.layoutManager = LinearLayoutManager(this)
        deviceRecyclerView.adapter = deviceAdapter

        scanButton.setOnClickListener { startScan() }
        findViewById<Button>(R.id.settingsButton).setOnClickListener {
            SettingsDialogFragment().show(supportFragmentManager, "SettingsDialog")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any discovery first, then cancels the scope, which cancels the sweep, its probes
        // and any scanner coroutine still running.
        stopMdnsSsdpScans()
        scanScope.cancel()
    }

    override fun onBluetoothScannerActivityRequested() {
        startActivity(Intent(this, BluetoothScannerActivity::class.java))
    }

    private fun startScan() {
        // The list and the map are emptied together before the adapter is told, so both start each
        // scan empty.
        deviceList.clear()
        discoveredDevices.clear()
        deviceAdapter.notifyDataSetChanged()
        deviceCountTextView.text = "Appareils détectés : 0"
        errorLayout.visibility = View.GONE
        setScanningState(true)

        // Same keys and defaults as SettingsDialogFragment.
        val sharedPref = getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // Durations are stored as seconds in strings: "3" gives 3000 ms. An empty, missing or
        // non-numeric value gives the default, so "" for mDNS gives 4000 ms.
        fun durationMillis(key: String, default: Long) =
            (sharedPref.getString(key, null)?.toLongOrNull() ?: default) * 1000

        // With no saved mode, SSDP runs. Any value other than the three named ones, such as "Ping
        // (ICMP)", falls to the ping sweep.
        when (sharedPref.getString("network_scan_mode", "SSDP (UPnP)")) {
            "Scan Logiciel" -> scanScope.launch(Dispatchers.IO) {
                // Started on the IO dispatcher, off the main thread; a missing address is passed
                // as "".
                SoftwareScanner(sharedPref.getString("software_ip_address", "") ?: "", this@MainActivity).run()
            }
            "mDNS (Multicast)" -> startMdnsScan(durationMillis("mdns_scan_duration", 4))
            "SSDP (UPnP)" -> scanScope.launch(Dispatchers.IO) {
                SsdpScanner(durationMillis("ssdp_scan_duration", 5), this@MainActivity).run()
            }
            else -> startPingSweep()
        }
    }

    private fun startPingSweep() {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // WifiInfo gives the IPv4 address with its first byte in the lowest bits.
        @Suppress("DEPRECATION")
        val ip = wifiManager.connectionInfo.ipAddress
        val subnet = "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}"
        // The outer coroutine runs on Main and launches one IO child per host. joinAll waits for
        // all 254, so the finisher runs once, on the main thread, after every probe has returned.
        scanScope.launch {
            (1..254).map { i ->
                launch(Dispatchers.IO) { NetworkHostProbe(subnet, i, this@MainActivity, 1000).run() }
            }.joinAll()
            NetworkScanFinisher(this@MainActivity).finish()
        }
    }

    /**
     * duration is in milliseconds, as durationMillis gives it, and goes unchanged to
     * MdnsScanTimer.
     */
    private fun startMdnsScan(duration: Long) {
        val nsdManager = getSystemService(Context.NSD_SERVICE) as NsdManager
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.d("mDNS", "Découverte mDNS démarrée")
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Each found service is resolved with its own MdnsResolveListener.
                nsdManager.resolveService(serviceInfo, MdnsResolveListener(this@MainActivity))
            }

            // Lost services are ignored, so entries already listed stay.
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}

            override fun onDiscoveryStopped(serviceType: String) {
                Log.d("mDNS", "Découverte mDNS arrêtée")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e("mDNS", "Échec du démarrage de la découverte: $errorCode")
                // Discovery never started, so the listener is dropped and stopMdnsSsdpScans will
                // not try to stop it. The lock is the activity, the same one used at the other
                // accesses.
                synchronized(this@MainActivity) { discoveryListener = null }
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e("mDNS", "Échec de l'arrêt de la découverte: $errorCode")
            }
        }
        // Stored before discoverServices, so a failure callback that clears it always runs after
        // this assignment and cannot be undone by it.
        synchronized(this) { discoveryListener = listener }
        nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
        // The timer runs on Main and is cancelled with the scope.
        scanScope.launch { MdnsScanTimer(duration, this@MainActivity).run() }
    }

    /** Stops the NSD discovery if one runs; the SSDP scan closes its own socket. */
    fun stopMdnsSsdpScans() {
        // Takes and clears the listener in one locked step, then calls stopServiceDiscovery
        // outside the lock. A second call, or a call with no mDNS scan running, finds null and
        // returns at once.
        val listener = synchronized(this) { discoveryListener.also { discoveryListener = null } } ?: return
        (getSystemService(Context.NSD_SERVICE) as NsdManager).stopServiceDiscovery(listener)
    }

    /**
     * The button stays disabled for the whole scan; the tests treat an enabled button as the end
     * of a scan.
     */
    fun setScanningState(isScanning: Boolean) {
        scanButton.isEnabled = !isScanning
        scanButton.text = if (isScanning) "Scan en cours..." else "Scanner le réseau"
    }

    fun displayError(message: String) {
        errorTextView.text = message
        errorLayout.visibility = View.VISIBLE
    }

    /**
     * Any exception from the name lookup or the reachability check is logged and counted as
     * unreachable, so callers only ever get a boolean.
     */
    fun isReachableByPing(ip: String, timeoutMs: Int): Boolean = try {
        InetAddress.getByName(ip).isReachable(timeoutMs)
    } catch (e: Exception) {
        Log.e("NetworkScanner", "Erreur de ping pour $ip: ${e.message}")
        false
    }

    /**
     * An inner class so it can read deviceList and start activities from this activity.
     */
    inner class DeviceAdapter : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

        inner class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val deviceName: TextView = view.findViewById(R.id.deviceName)
            val deviceIp: TextView = view.findViewById(R.id.deviceIp)
            val deviceMac: TextView = view.findViewById(R.id.deviceMac)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            DeviceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false))

        override fun getItemCount() = deviceList.size

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val device = deviceList[position]
            holder.deviceName.text = device.name
            holder.deviceIp.text = "IP : ${device.ip}"
            holder.deviceMac.text = "MAC : ${device.mac}"
            // Each row's listener captures its own Device. The three extras use the same keys
            // ControlActivityTest uses to start ControlActivity.
            holder.itemView.setOnClickListener {
                startActivity(Intent(this@MainActivity, ControlActivity::class.java).apply {
                    putExtra("DEVICE_NAME", device.name)
                    putExtra("DEVICE_IP", device.ip)
                    putExtra("DEVICE_MAC", device.mac)
                })
            }
        }
    }
}
