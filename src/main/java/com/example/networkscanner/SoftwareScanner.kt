/*
 * Asks an external program at ipAddress for its scan results over HTTP and appends them to the
 * device list. The reply must be a JSON array of objects, each with string fields ip, mac and
 * hostname. Any network, parse or missing-field error goes to the catch, which shows the message
 * and clears the scanning state. Results skip the discoveredDevices map and are added exactly as
 * received.
 */
package com.example.networkscanner

import android.util.Log
import android.widget.Toast
import com.example.networkscanner.MainActivity.Device
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class SoftwareScanner(private val ipAddress: String, private val activity: MainActivity) {

    suspend fun run() {
        try {
            // Only the host comes from the constructor; the plain-HTTP port 5000 and the path
            // /scan are fixed.
            val url = URL("http://$ipAddress:5000/scan")
            with(url.openConnection()) {
                val response = inputStream.bufferedReader().use { it.readText() }
                // JSONArray throws if the body is not an array, for example an object or an HTML
                // error page, and control then passes to the catch below.
                val scannedDevices = JSONArray(response)

                val newDevices = mutableListOf<Device>()
                // Parsing is all or nothing: if one entry lacks a field, getString throws before
                // any device reaches the list.
                for (i in 0 until scannedDevices.length()) {
                    val deviceJson = scannedDevices.getJSONObject(i)
                    val ip = deviceJson.getString("ip")
                    val mac = deviceJson.getString("mac")
                    val hostname = deviceJson.getString("hostname")
                    newDevices.add(Device(hostname, ip, mac))
                }

                withContext(Dispatchers.Main) {
                    // An empty array is shown as an error, but the toast and the state reset still
                    // follow.
                    if (newDevices.isEmpty()) {
                        activity.displayError("Le logiciel externe n'a détecté aucun appareil.")
                    } else {
                        activity.deviceList.addAll(newDevices)
                        activity.deviceAdapter.notifyDataSetChanged()
                        activity.deviceCountTextView.text = "Appareils détectés : ${activity.deviceList.size}"
                    }
                    Toast.makeText(activity, "Scan via logiciel externe terminé", Toast.LENGTH_SHORT).show()
                    activity.setScanningState(false)
                }
            }
        } catch (e: Exception) {
            Log.e("SoftwareScan", "Erreur lors du scan via logiciel externe: ${e.message}")
            withContext(Dispatchers.Main) {
                activity.displayError("Erreur lors de la connexion au logiciel externe. Vérifiez l'adresse IP et que le logiciel est bien démarré.\nMessage d'erreur: ${e.message}")
                activity.setScanningState(false)
            }
        }
    }
}
