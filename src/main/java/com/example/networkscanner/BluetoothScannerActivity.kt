/*
 * Runs a targeted Bluetooth search screen. The start button checks runtime permissions, reads the
 * scan duration from the "Settings" preferences, and starts BluetoothScanService in the foreground
 * with the target type, target value and timeout as extras. The stop button sends the same service
 * a stop action. The service reports back only through local broadcasts of ACTION_SCAN_UPDATE,
 * which showScanUpdate turns into the counters, the button states and the final result. The
 * receiver is registered only from onResume to onPause, so onResume also asks the service to
 * rebroadcast its state, which rebuilds the screen after a stay in the background.
 */
package com.example.networkscanner

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Écran de la recherche Bluetooth ciblée : lance et arrête BluetoothScanService, et affiche l'état
 * qu'il diffuse par LocalBroadcast.
 */
class BluetoothScannerActivity : AppCompatActivity() {

    private lateinit var targetTypeSpinner: Spinner
    private lateinit var targetValueEditText: EditText
    private lateinit var startScanButton: Button
    private lateinit var stopScanButton: Button
    private lateinit var statusTextView: TextView
    private lateinit var totalDevicesFoundTextView: TextView
    private lateinit var targetNameTextView: TextView
    private lateinit var targetMacTextView: TextView
    private lateinit var finalStatusTextView: TextView

    /**
     * Registered only while the activity is resumed, so updates sent while it is paused are not
     * delivered; the state request in onResume recovers them.
     */
    private val scanUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showScanUpdate(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bluetooth_scanner)

        targetTypeSpinner = findViewById(R.id.targetTypeSpinner)
        targetValueEditText = findViewById(R.id.targetValueEditText)
        startScanButton = findViewById(R.id.startScanButton)
        stopScanButton = findViewById(R.id.stopScanButton)
        statusTextView = findViewById(R.id.scanner_status_text)
        totalDevicesFoundTextView = findViewById(R.id.totalDevicesFoundTextView)
        targetNameTextView = findViewById(R.id.targetNameTextView)
        targetMacTextView = findViewById(R.id.targetMacTextView)
        finalStatusTextView = findViewById(R.id.finalStatutextView)

        // The labels that BluetoothScanService.isTargetDevice matches.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, listOf("Nom de l'appareil", "Adresse MAC"))
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        targetTypeSpinner.adapter = adapter

        startScanButton.setOnClickListener { startScan() }
        // The stop goes through startService with ACTION_STOP to the running service. The
        // manual-stop flag lets the service report STATUS_MANUAL_STOP, which showScanUpdate shows
        // as "Recherche arrêtée manuellement".
        stopScanButton.setOnClickListener {
            startService(Intent(this, BluetoothScanService::class.java).apply {
                action = BluetoothScanService.ACTION_STOP
                putExtra(BluetoothScanService.EXTRA_MANUAL_STOP, true)
            })
        }
    }

    override fun onResume() {
        super.onResume()
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        // The filter accepts only ACTION_SCAN_UPDATE, so the state request sent on the next line
        // never comes back to this receiver.
        broadcastManager.registerReceiver(scanUpdateReceiver, IntentFilter(BluetoothScanService.ACTION_SCAN_UPDATE))
        // A scan still running answers with its current state.
        broadcastManager.sendBroadcast(Intent(BluetoothScanService.ACTION_SCAN_STATE_REQUEST))
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so each resume adds exactly one registration.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanUpdateReceiver)
    }

    /** The runtime permissions that BluetoothScanService checks before scanning and notifying. */
    private fun missingPermissions(): List<String> {
        // On Android 12 (S) and later, Bluetooth scan and connect are needed, while earlier
        // versions need fine location instead. On 13 (TIRAMISU) and later, the notification
        // permission is added. Example: on API 33 with nothing granted, the result is
        // BLUETOOTH_SCAN, BLUETOOTH_CONNECT and POST_NOTIFICATIONS. An empty result means all are
        // granted.
        val permissions = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions += Manifest.permission.BLUETOOTH_SCAN
            permissions += Manifest.permission.BLUETOOTH_CONNECT
        } else {
            permissions += Manifest.permission.ACCESS_FINE_LOCATION
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        return permissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
    }

    private fun startScan() {
        val missing = missingPermissions()
        if (missing.isNotEmpty()) {
            // Only the missing permissions are requested, with request code 1. This call then
            // returns without starting the service, so the search starts only on a later press
            // once all are granted.
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1)
            return
        }

        // Same keys and defaults as SettingsDialogFragment; a continuous scan has no timeout.
        val sharedPref = getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // A continuous scan sends 0 as its timeout. Otherwise the duration is a number of minutes
        // kept as a string: "5" gives 5 × 60 000 = 300 000 ms and "1" gives 60 000 ms. A missing
        // or non-numeric value falls back to 5 minutes.
        val timeoutMillis = if (sharedPref.getBoolean("continuous_bluetooth_scan", false)) {
            0L
        } else {
            (sharedPref.getString("bluetooth_scan_duration", "5")?.toLongOrNull() ?: 5L) * 60_000L
        }

        // Clears the result of any earlier search so it is not shown while the new one runs.
        finalStatusTextView.text = ""
        ContextCompat.startForegroundService(this, Intent(this, BluetoothScanService::class.java).apply {
            action = BluetoothScanService.ACTION_START
            // Sends the label text itself, not the spinner position, as the target type.
            putExtra(BluetoothScanService.EXTRA_TARGET_TYPE, targetTypeSpinner.selectedItem.toString())
            // Trimmed, so spaces typed around the value take no part in the match.
            putExtra(BluetoothScanService.EXTRA_TARGET_VALUE, targetValueEditText.text.toString().trim())
            putExtra(BluetoothScanService.EXTRA_TIMEOUT_MILLIS, timeoutMillis)
        })
    }

    /**
     * Each update redraws the whole screen from the extras alone, so one reply to the state
     * request is enough to rebuild it. A missing device count shows as 0.
     */
    private fun showScanUpdate(intent: Intent) {
        val status = intent.getStringExtra(BluetoothScanService.EXTRA_STATUS)
        val target = intent.getStringExtra(BluetoothScanService.EXTRA_TARGET_VALUE)
        val name = intent.getStringExtra(BluetoothScanService.EXTRA_TARGET_NAME)
        val mac = intent.getStringExtra(BluetoothScanService.EXTRA_TARGET_MAC)

        totalDevicesFoundTextView.text =
            "Appareils détectés : ${intent.getIntExtra(BluetoothScanService.EXTRA_DEVICES_COUNT, 0)}"
        targetNameTextView.text = "Dernier appareil : $name"
        targetMacTextView.text = "MAC : $mac"

        // Any status other than STATUS_RUNNING, including a missing one, counts as stopped. Start
        // is then enabled, stop is disabled, and the status line reads "Aucune recherche en
        // cours". The two buttons are always in opposite states.
        val running = status == BluetoothScanService.STATUS_RUNNING
        startScanButton.isEnabled = !running
        stopScanButton.isEnabled = running
        statusTextView.text = if (running) "Recherche de $target en cours..." else "Aucune recherche en cours"
        // Only the three end states set a result; while running, or for any other status, the line
        // is emptied.
        finalStatusTextView.text = when (status) {
            BluetoothScanService.STATUS_FOUND -> "Appareil trouvé : $name ($mac)"
            BluetoothScanService.STATUS_TIMEOUT -> "Cible ($target) non trouvée : temps écoulé"
            BluetoothScanService.STATUS_MANUAL_STOP -> "Recherche arrêtée manuellement"
            else -> ""
        }
    }
}
