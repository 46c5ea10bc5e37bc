/*
 * Shows the name, IP and MAC of a device passed in the launching Intent and sends remote commands
 * to it. A Wake-on-LAN UDP broadcast is built from the MAC, and HTTP GET requests go to port 5000
 * on the IP. Every command button goes through handleButtonClick, which throttles clicks, runs the
 * action on controlScope, shows success or error, then counts down before restoring the button.
 * deviceIp and deviceMac are set in onCreate and read by the click lambdas later, and onDestroy
 * cancels any command jobs still running.
 */
package com.example.networkscanner

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ControlActivity : AppCompatActivity() {

    private lateinit var deviceNameTextView: TextView
    private lateinit var deviceIpTextView: TextView
    private lateinit var deviceMacTextView: TextView
    private lateinit var wakeOnLanButton: Button
    private lateinit var sleepButton: Button
    private lateinit var ringButton: Button
    private lateinit var lockButton: Button
    private lateinit var offMonitorButton: Button
    private lateinit var onMonitorButton: Button
    private lateinit var backButton: Button

    /**
     * The SupervisorJob keeps one failing command from cancelling the scope, so later clicks can
     * still launch. Dispatchers.IO keeps the network work off the main thread.
     */
    private val controlScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * One timestamp is shared by all command buttons, so an accepted click on any button blocks
     * clicks on every button. Its start value of 0 lets the first click through.
     */
    private var lastClickTime: Long = 0
    private val clickDelay = 5000L // 5 seconds
    /**
     * Filled in onCreate; it stays an empty string when the Intent lacks the extra.
     */
    var deviceIp: String = ""
    var deviceMac: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control)

        // Initialisation des vues
        deviceNameTextView = findViewById(R.id.deviceNameTextView)
        deviceIpTextView = findViewById(R.id.deviceIpTextView)
        deviceMacTextView = findViewById(R.id.deviceMacTextView)
        wakeOnLanButton = findViewById(R.id.wakeOnLanButton)
        sleepButton = findViewById(R.id.sleepButton)
        ringButton = findViewById(R.id.ringButton)
        lockButton = findViewById(R.id.lockButton)
        offMonitorButton = findViewById(R.id.offMonitorButton)
        onMonitorButton = findViewById(R.id.onMonitorButton)
        backButton = findViewById(R.id.backButton)

        // Récupération des données de l'appareil depuis l'Intent
        val deviceName = intent.getStringExtra("DEVICE_NAME") ?: "Inconnu"
        // An empty MAC later fails in createMagicPacket because the single empty part cannot be
        // parsed as hex, so the Wake-on-LAN button shows "Erreur".
        deviceIp = intent.getStringExtra("DEVICE_IP") ?: ""
        deviceMac = intent.getStringExtra("DEVICE_MAC") ?: ""

        // Afficher les informations de l'appareil
        deviceNameTextView.text = "Nom de l'appareil: $deviceName"
        deviceIpTextView.text = "IP: $deviceIp"
        deviceMacTextView.text = "MAC: $deviceMac"

        // Listeners pour les boutons
        wakeOnLanButton.setOnClickListener { handleButtonClick(it as Button) { wakeOnLan(deviceMac) } }
        sleepButton.setOnClickListener { handleButtonClick(it as Button) { sendHttpCommand(deviceIp, "veille") } }
        ringButton.setOnClickListener { handleButtonClick(it as Button) { sendHttpCommand(deviceIp, "sonnerie") } }
        lockButton.setOnClickListener { handleButtonClick(it as Button) { sendHttpCommand(deviceIp, "lock") } }
        offMonitorButton.setOnClickListener { handleButtonClick(it as Button) { sendHttpCommand(deviceIp, "offmonitor") } }
        onMonitorButton.setOnClickListener { handleButtonClick(it as Button) { sendHttpCommand(deviceIp, "onmonitor") } }

        backButton.setOnClickListener {
            finish() // Retour à l'activité précédente
        }
    }

    // Cancel running commands when the activity is destroyed
    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the children stops countdown coroutines that would otherwise keep updating
        // buttons of a destroyed activity.
        controlScope.coroutineContext.cancelChildren()
    }

    // Helper function to handle button clicks and add the necessary behaviors
    private fun handleButtonClick(button: Button, action: suspend () -> Unit) {
        val currentTime = System.currentTimeMillis()
        // Example: a click is accepted at t=10000 and the next comes at t=13000. Since 3000 <
        // 5000, a toast is shown and lastClickTime keeps its value of 10000.
        if (currentTime - lastClickTime < clickDelay) {
            Toast.makeText(this, "Veuillez attendre 5 secondes avant de réessayer", Toast.LENGTH_SHORT).show()
            return
        }
        lastClickTime = currentTime

        val originalText = button.text.toString()
        val originalColor = resources.getColor(R.color.colorPrimary, theme)
        // The button is disabled before launching, so the same button cannot queue a second
        // command while one is in flight.
        button.isEnabled = false // Disable the button

        controlScope.launch {
            try {
                // Any exception from the action, including the IOException wrappers below, ends in
                // the catch branch and shows a red "Erreur".
                action()
                withContext(Dispatchers.Main) {
                    button.text = "Envoyé !"
                    button.backgroundTintList  = resources.getColorStateList(R.color.green, theme)
                }
            } catch (e: Exception) {
                Log.e("ControlActivity", "Erreur lors de l'envoi de la commande: ${e.message}")
                withContext(Dispatchers.Main) {
                    button.text = "Erreur"
                    button.backgroundTintList  = resources.getColorStateList(R.color.red, theme)
                }
            }

            // The result shows for 1 s and the countdown takes 3 s, so the button is re-enabled
            // after about 4 s. That is inside the 5 s throttle, so a click in the last second
            // still gets the toast.
            delay(1000) // Display the result for 1 second

            // Now, count down and re-enable the button after the countdown is done
            for (i in 3 downTo 1) {
                withContext(Dispatchers.Main) {
                    button.text = "Veuillez patienter ($i)"
                }
                delay(1000)
            }

            // After countdown, re-enable the button and restore its original state
            withContext(Dispatchers.Main) {
                button.text = originalText
                button.backgroundTintList  = resources.getColorStateList(R.color.colorPrimary, theme)
                button.isEnabled = true // Re-enable the button
            }
        }
    }

    // Suspend the function to send Wake-on-LAN packet
    suspend fun wakeOnLan(macAddress: String) {
        val magicPacket = createMagicPacket(macAddress)
        // An empty array is how createMagicPacket reports a MAC it cannot use.
        if (magicPacket.isEmpty()) {
            throw IllegalArgumentException("MAC Address invalide: $macAddress")
        }

        // The packet goes to the limited broadcast address on UDP port 9, so it reaches the local
        // segment without knowing the sleeping host's IP.
        val broadcastAddress = InetAddress.getByName("255.255.255.255")
        val port = 9

        val packet = DatagramPacket(magicPacket, magicPacket.size, broadcastAddress, port)
        try {
            // use closes the socket after sending, whether send succeeds or throws.
            DatagramSocket().use { socket ->
                socket.send(packet)
                Log.d("ControlActivity", "Paquet magique Wake-on-LAN envoyé à $macAddress")
            }
        } catch (e: Exception) {
            throw IOException("Erreur lors de l'envoi du paquet Wake-on-LAN: ${e.message}")
        }
    }

    /**
     * Expects six colon-separated hex parts such as "AA:BB:CC:DD:EE:FF". A part that is not hex
     * makes the parse throw, which returns an empty array.
     */
    private fun createMagicPacket(mac: String): ByteArray {
        val macBytes: ByteArray = try {
            mac.split(":").map {
                it.toInt(16).toByte()
            }.toByteArray()
        } catch (e: Exception) {
            return byteArrayOf() // Return empty array if MAC address is invalid
        }

        // Strings with five or seven parts parse fine but are rejected here.
        if (macBytes.size != 6) return byteArrayOf() // Ensure MAC address is 6 bytes

        // The packet is 6 bytes of 0xFF followed by the MAC repeated 16 times: 6 + 96 = 102 bytes.
        val packet = ByteArray(6 + 16 * 6)
        for (i in 0..5) packet[i] = 0xFF.toByte()
        // Repetition i is copied to offset (i+1)*6. For example, i=0 lands at 6 and i=15 at 96,
        // ending exactly at byte 102.
        for (i in 0..15) System.arraycopy(macBytes, 0, packet, (i + 1) * 6, 6)

        return packet
    }

    // Suspend the function to send HTTP command
    suspend fun sendHttpCommand(ipAddress: String, endpoint: String) {
        // The coroutine scope already runs on IO; this withContext keeps the blocking call off the
        // main thread wherever the function is called from.
        withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                val url = URL("http://$ipAddress:5000/$endpoint")
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // Reading responseCode is what connects and sends the request, bounded by the 5 s
                // connect and read timeouts.
                val responseCode = connection.responseCode
                Log.d("ControlActivity", "Réponse HTTP pour l'endpoint $endpoint: $responseCode")

                // The status check is inside the try, so a non-2xx status is caught and re-wrapped
                // with the "Erreur lors de la commande HTTP" prefix.
                if (responseCode !in 200..299) {
                    throw IOException("Réponse du serveur non valide: $responseCode")
                }

            } catch (e: Exception) {
                throw IOException("Erreur lors de la commande HTTP: ${e.message}")
            } finally {
                // Runs on success and on failure. connection is still null if building the URL or
                // opening the connection threw.
                connection?.disconnect()
            }
        }
    }
}
