/*
 * Probes one address built from subnet and index with the activity's ping check, and if it
 * answers, adds a device named by reverse lookup. The list, adapter, counter and discoveredDevices
 * map all change on the main thread. A failed lookup logs and adds nothing, and an unreachable
 * address is only logged.
 */
package com.example.networkscanner

import android.util.Log
import com.example.networkscanner.MainActivity.Device
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NetworkHostProbe(
    private val subnet: String,
    private val index: Int,
    private val activity: MainActivity,
    private val scanTimeout: Int
) {

    suspend fun run() {
        val ipAddress = "$subnet.$index"
        val isReachable = activity.isReachableByPing(ipAddress, scanTimeout)

        if (isReachable) {
            withContext(Dispatchers.Main) {
                try {
                    // getByName given a literal IP string only parses it and sends no DNS query,
                    // so it can run here on the main thread.
                    val inetAddress = InetAddress.getByName(ipAddress)
                    // When no name resolves, canonicalHostName returns the address text itself.
                    // The reverse lookup runs on the IO dispatcher, off the main thread.
                    val hostname = withContext(Dispatchers.IO) { inetAddress.canonicalHostName }
                    val device = Device(hostname, ipAddress, "Non disponible")
                    // Entries here are keyed by bare IP, while mDNS and SSDP use name:ip keys. A
                    // host already found by those scans is therefore added again, but a repeated
                    // probe of the same IP is only logged.
                    if (!activity.discoveredDevices.containsKey(device.ip)) {
                        activity.deviceList.add(device)
                        activity.deviceAdapter.notifyDataSetChanged()
                        activity.deviceCountTextView.text = "Appareils détectés : ${activity.deviceList.size}"
                        activity.discoveredDevices[device.ip] = device
                    } else {
                        Log.d("NetworkScanner", "L'appareil est déjà dans la liste.")
                    }
                } catch (e: Exception) {
                    Log.e("NetworkScanner", "Impossible de récupérer le nom d'hôte pour $ipAddress: ${e.message}")
                }
            }
        } else {
            Log.d("NetworkScanner", "Pas de réponse pour $ipAddress")
        }
    }
}
