/*
 * Runs SSDP discovery for ssdpDuration milliseconds. It sends one M-SEARCH for all service types
 * to the standard multicast group, then reads replies with a one-second socket timeout until the
 * time is up. Each reply that has a LOCATION header becomes a device named from its SERVER header
 * and keyed by name and sender address in discoveredDevices. The finally block closes the socket,
 * stops the mDNS and SSDP scans, shows a toast, reports an empty list and clears the scanning
 * state.
 */
package com.example.networkscanner

import android.util.Log
import android.widget.Toast
import com.example.networkscanner.MainActivity.Device
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SsdpScanner(private val ssdpDuration: Long, private val activity: MainActivity) {

    suspend fun run() {
        var socket: DatagramSocket? = null
        try {
            val multicastAddress = InetAddress.getByName("239.255.255.250")
            val port = 1900
            // Each header ends in CRLF and a blank line closes the request. MX: 3 lets responders
            // wait up to three seconds before replying, so a shorter ssdpDuration can miss
            // devices.
            val searchMsg = "M-SEARCH * HTTP/1.1\r\n" +
                    "HOST: 239.255.255.250:1900\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" +
                    "MX: 3\r\n" +
                    "ST: ssdp:all\r\n\r\n"
            val searchData = searchMsg.toByteArray(StandardCharsets.UTF_8)
            val requestPacket = DatagramPacket(searchData, searchData.size, multicastAddress, port)

            // The socket is created unbound because reuseAddress only takes effect if set before
            // bind. Binding to port 1900 can then succeed even when another socket already uses
            // that port.
            socket = DatagramSocket(null)
            // The one-second timeout makes receive return regularly, so the loop can check the
            // elapsed time even when no reply arrives.
            socket.soTimeout = 1000
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(port))
            socket.send(requestPacket)
            Log.d("SSDP", "Requête M-SEARCH envoyée.")

            // Replies longer than 1024 bytes are cut short, and headers past that point are not
            // seen.
            val buffer = ByteArray(1024)
            val responsePacket = DatagramPacket(buffer, buffer.size)
            val startTime = System.currentTimeMillis()

            // Collect responses until the scan duration has elapsed
            while (System.currentTimeMillis() - startTime < ssdpDuration) {
                try {
                    socket.receive(responsePacket)
                } catch (e: IOException) {
                    Log.d("SSDP", "Timeout de réception SSDP, poursuite du scan...")
                    continue
                }

                val response = String(responsePacket.data, 0, responsePacket.length, Charsets.UTF_8)
                Log.d("SSDP", "Réponse reçue de ${responsePacket.address.hostAddress}:\n$response")

                val lines = response.lines()
                // The prefix match is case-sensitive, so a header written as "Location:" is not
                // found and that reply is ignored.
                val locationHeader = lines.find { it.startsWith("LOCATION:") }
                val serverHeader = lines.find { it.startsWith("SERVER:") }

                if (locationHeader != null) {
                    val ipFromPacket = responsePacket.address.hostAddress
                    // "SERVER: OS/1 UPnP/1.0" gives "OS/1 UPnP/1.0". "SERVER:X", with no space,
                    // keeps the whole line because substringAfter returns the full string when the
                    // delimiter is missing. If there is no SERVER header at all, the fallback name
                    // is used.
                    val deviceName = serverHeader?.substringAfter("SERVER: ")?.trim() ?: "Appareil UPnP"
                    val key = "$deviceName:$ipFromPacket"

                    // Repeated replies from one device that carry the same SERVER text share a
                    // key, so the device is added only once.
                    if (!activity.discoveredDevices.containsKey(key)) {
                        val newDevice = Device(deviceName, ipFromPacket, "Non disponible")
                        withContext(Dispatchers.Main) {
                            activity.deviceList.add(newDevice)
                            activity.deviceAdapter.notifyDataSetChanged()
                            activity.deviceCountTextView.text = "Appareils détectés : ${activity.deviceList.size}"
                        }
                        activity.discoveredDevices[key] = newDevice
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("SSDP", "Erreur lors du scan SSDP : ${e.message}")
            withContext(Dispatchers.Main) {
                activity.displayError(
                        "Erreur lors du scan SSDP. " +
                                "Cela peut être dû à une configuration réseau restrictive ou à une intégration limitée d'Android.\n" +
                                "Message d'erreur: ${e.message}"
                )
            }
        } finally {
            socket?.close()
            // This runs after both normal completion and an error, so an exception also stops the
            // mDNS scan. After an error with no devices, the user sees a second error message
            // below.
            activity.stopMdnsSsdpScans()
            withContext(Dispatchers.Main) {
                Toast.makeText(activity, "Scan SSDP terminé", Toast.LENGTH_SHORT).show()
                if (activity.deviceList.isEmpty()) {
                    activity.displayError("Aucun appareil SSDP n'a été trouvé. Cela peut être dû à une configuration réseau restrictive.")
                }
                activity.setScanningState(false)
            }
        }
    }
}
