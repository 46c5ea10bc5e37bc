/*
 * Runs a foreground service that keeps repeating Bluetooth classic discovery until one of three
 * things happens: a device whose name or MAC address matches a target is seen, a timeout fires, or
 * a stop command arrives. An ACTION_START intent stores the target, shows the foreground
 * notification, registers bluetoothReceiver and starts discovery. Each ACTION_FOUND result
 * increments a counter, is reported by local broadcast and is checked against the target. Each
 * ACTION_DISCOVERY_FINISHED restarts discovery while isScanning is true. Every ending path goes
 * through stopScanAndService, which tears down discovery, the receiver and the timeout, broadcasts
 * the final status and stops the service.
 */
package com.example.networkscanner

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.util.Locale

/**
 * ForegroundService pour la recherche Bluetooth ciblée.
 * Il gère le cycle de vie du scan et affiche les résultats via notifications.
 */
class BluetoothScanService : Service() {

    /**
     * Stays null when the device has no Bluetooth adapter; startForegroundScan checks this before
     * any scan.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * True from the start of a scan until stopScanAndService. It blocks a second start, gates
     * discovery restarts and teardown, and is sent to the UI as EXTRA_IS_RUNNING.
     */
    private var isScanning = false
    /**
     * Counts every ACTION_FOUND that carries a device, with no deduplication, so a device reported
     * in several discovery cycles adds to the count each time.
     */
    private var devicesCount = 0

    // Variables pour stocker la cible actuelle
    private var targetType: String = ""
    /**
     * Held in upper case (Locale.ROOT) so it can be compared with the upper-cased name or MAC in
     * isTargetDevice.
     */
    private var targetValue: String = ""
    /**
     * A value of 0 means no timeout is posted, so the scan runs until a match or a stop.
     */
    private var timeoutMillis: Long = 0L

    /**
     * Bound to the main looper, so the timeout runs on the same thread that delivers the
     * receivers' broadcasts.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared instance, so removeCallbacks cancels exactly the timeout that postDelayed queued.
     */
    private val timeoutRunnable = Runnable { handleScanTimeout() }

    companion object {
        private const val CHANNEL_RUNNING_ID = "bluetooth_scan_channel_low"
        private const val CHANNEL_RESULT_ID = "bluetooth_scan_channel_high"
        /**
         * Used for the foreground notification. Result notifications use NOTIFICATION_ID + 1, so
         * stopForeground(true) removing this one leaves them visible.
         */
        private const val NOTIFICATION_ID = 101

        // Constantes pour les broadcasts d'état et les extras de commande
        const val ACTION_SCAN_UPDATE = "com.example.networkscanner.ACTION_SCAN_UPDATE"
        const val EXTRA_STATUS = "EXTRA_STATUS"
        const val EXTRA_TARGET_TYPE = "EXTRA_TARGET_TYPE"
        const val EXTRA_TARGET_VALUE = "EXTRA_TARGET_VALUE"
        /**
         * EXTRA_TARGET_NAME and EXTRA_TARGET_MAC carry the latest device seen, or the final match;
         * they default to "N/A".
         */
        const val EXTRA_TARGET_NAME = "EXTRA_TARGET_NAME"
        const val EXTRA_TARGET_MAC = "EXTRA_TARGET_MAC"
        const val EXTRA_DEVICES_COUNT = "EXTRA_DEVICES_COUNT"
        const val EXTRA_TIMEOUT_MILLIS = "EXTRA_TIMEOUT_MILLIS"
        /**
         * Read on ACTION_STOP; when true, the stop is reported as STATUS_MANUAL_STOP.
         */
        const val EXTRA_MANUAL_STOP = "EXTRA_MANUAL_STOP"
        const val EXTRA_IS_RUNNING = "EXTRA_IS_RUNNING"

        const val ACTION_START = "com.example.networkscanner.ACTION_START"
        const val ACTION_STOP = "com.example.networkscanner.ACTION_STOP"

        // Action envoyée par l'UI pour demander l'état
        const val ACTION_SCAN_STATE_REQUEST = "com.example.networkscanner.ACTION_SCAN_STATE_REQUEST"

        // Statuts
        const val STATUS_RUNNING = "RUNNING"
        const val STATUS_FOUND = "FOUND"
        const val STATUS_TIMEOUT = "TIMEOUT"
        const val STATUS_MANUAL_STOP = "MANUAL_STOP"
    }

    /**
     * Channels are created here, once, before any notification can be built.
     */
    override fun onCreate() {
        super.onCreate()
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        createNotificationChannels()
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // On a sticky restart the intent is null, so neither branch below runs and only the state
        // receiver gets registered.
        val action = intent?.action

        // Enregistrer le récepteur pour la demande d'état dès que le service démarre ou reçoit une commande
        LocalBroadcastManager.getInstance(this).registerReceiver(
            stateRequestReceiver,
            IntentFilter(ACTION_SCAN_STATE_REQUEST)
        )

        when (action) {
            ACTION_START -> {
                // A second start while scanning is ignored, and the first target stays in effect.
                if (isScanning) return START_STICKY

                // The !! cannot fail here because the action matched. A missing type becomes "",
                // which matches no case in isTargetDevice, so such a scan never finds anything.
                targetType = intent!!.getStringExtra(EXTRA_TARGET_TYPE) ?: ""
                val originalTargetValue = intent.getStringExtra(EXTRA_TARGET_VALUE) ?: ""
                // For example, "aa:bb" is stored as "AA:BB"; the unmodified text is kept only for
                // display.
                targetValue = originalTargetValue.uppercase(Locale.ROOT)
                // A missing extra gives 0, which means no timeout.
                timeoutMillis = intent.getLongExtra(EXTRA_TIMEOUT_MILLIS, 0L)

                startForegroundScan(originalTargetValue)
            }
            ACTION_STOP -> {
                val isManual = intent!!.getBooleanExtra(EXTRA_MANUAL_STOP, false)
                // A non-manual stop passes null, so no final status broadcast is sent.
                stopScanAndService(if (isManual) STATUS_MANUAL_STOP else null)
            }
        }

        return START_STICKY
    }

    /**
     * Always answers STATUS_RUNNING, even when idle, so the UI must read EXTRA_IS_RUNNING for the
     * real state. It sends the upper-cased targetValue, unlike the first broadcast in
     * startForegroundScan.
     */
    private val stateRequestReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == ACTION_SCAN_STATE_REQUEST) {
                sendUpdateBroadcast(STATUS_RUNNING, targetType, targetValue, devicesCount)
            }
        }
    }

    private fun hasBluetoothScanPermission(): Boolean {
        // From Android 12 (S), discovery needs BLUETOOTH_SCAN; earlier versions need fine location
        // to receive results.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun hasBluetoothConnectPermission(): Boolean {
        // Name and address reads need BLUETOOTH_CONNECT from Android 12, otherwise fine location.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Tente de récupérer le nom de l'appareil. Retourne un placeholder si la permission est manquante.
     */
    private fun getDeviceName(device: BluetoothDevice): String {
        // When the remote device has reported no name, the fallback text is returned. That text is
        // then upper-cased and compared like a real name.
        return if (hasBluetoothConnectPermission()) {
            @Suppress("DEPRECATION")
            device.name ?: "Appareil Inconnu"
        } else {
            "Nom non accessible"
        }
    }

    /**
     * Tente de récupérer l'adresse MAC de l'appareil. Retourne un placeholder si la permission est manquante.
     */
    private fun getDeviceAddress(device: BluetoothDevice): String {
        return if (hasBluetoothConnectPermission()) {
            device.address
        } else {
            "MAC non accessible"
        }
    }

    private fun startForegroundScan(originalTargetValue: String) {
        // Here isScanning is still false, so stopScanAndService skips teardown and the final
        // broadcast and only stops the service.
        if (bluetoothAdapter == null || !bluetoothAdapter!!.isEnabled) {
            Log.e("BSS", "Bluetooth non disponible ou désactivé.")
            stopScanAndService()
            return
        }

        isScanning = true
        // The count restarts at 0 for each new scan.
        devicesCount = 0

        // The service goes to the foreground before the receiver is registered and discovery
        // starts.
        startForeground(
            NOTIFICATION_ID,
            createRunningNotification(
                "Recherche de $originalTargetValue..."
            )
        )

        // Enregistrer les deux receivers (FOUND et FINISHED pour le redémarrage continu)
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // The receiver is registered even if the permission check below fails. isScanning is
        // already true, so stopScanAndService then unregisters it.
        registerReceiver(bluetoothReceiver, filter)

        // Démarrer la découverte Bluetooth (NÉCESSITE BLUETOOTH_SCAN/LOCATION)
        if (hasBluetoothScanPermission()) {
            bluetoothAdapter?.startDiscovery()
            Log.i("BSS", "Scan démarré pour cible: $targetValue")

            // Démarrer le timeout si défini
            if (timeoutMillis > 0) {
                // Posted once per scan. Discovery restarts do not reset it, so it limits the whole
                // search, not one cycle.
                handler.postDelayed(timeoutRunnable, timeoutMillis)
            }

            // Initialiser l'état dans l'UI
            sendUpdateBroadcast(STATUS_RUNNING, targetType, originalTargetValue, devicesCount)
        } else {
            Log.e("BSS", "Permission BLUETOOTH_SCAN/LOCATION manquante pour démarrer le scan. Arrêt du service.")
            stopScanAndService()
        }
    }

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action: String? = intent.action

            when (action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // The extra may be absent, in which case the intent is ignored and nothing is
                    // counted.
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    device?.let {
                        // Counted before the match check, so the final count includes the matched
                        // device.
                        devicesCount++
                        val isFound = isTargetDevice(it)

                        // Envoyer la mise à jour d'état (nouveau compteur)
                        sendUpdateBroadcast(STATUS_RUNNING, targetType, targetValue, devicesCount, getDeviceName(it), getDeviceAddress(it))

                        if (isFound) {
                            handleDeviceFound(it)
                        }
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // IMPORTANT: Redémarrer le scan si nous sommes toujours en mode Foreground et non arrêtés
                    if (isScanning) {
                        if (hasBluetoothScanPermission()) {
                            // Le scan est terminé, on le relance pour un scan continu
                            bluetoothAdapter?.startDiscovery()
                            Log.d("BSS", "Cycle de scan terminé, redémarrage...")
                        } else {
                            Log.w("BSS", "Permission manquante pour redémarrer le scan. Arrêt du service.")
                            stopScanAndService()
                        }
                    }
                }
            }
        }
    }

    private fun isTargetDevice(device: BluetoothDevice): Boolean {
        // On ne peut pas vérifier le nom/MAC si la permission manque
        if (!hasBluetoothConnectPermission()) {
            Log.w("BSS", "Permission BLUETOOTH_CONNECT/LOCATION manquante. Impossible de vérifier le nom/MAC de la cible.")
            return false
        }

        // Matching is exact equality after upper-casing, so a device named "Casque" matches the
        // target "casque"; there is no partial or trimmed match.
        val deviceNameUpper = getDeviceName(device).uppercase(Locale.ROOT)
        val deviceMacUpper = getDeviceAddress(device).uppercase(Locale.ROOT)

        // targetType must equal one of these labels exactly; any other value never matches, and
        // the scan runs until timeout or stop.
        return when (targetType) {
            "Nom de l'appareil" -> deviceNameUpper == targetValue
            "Adresse MAC" -> deviceMacUpper == targetValue
            else -> false
        }
    }

    private fun handleDeviceFound(device: BluetoothDevice) {
        // Arrêter le scan et le timeout
        if (hasBluetoothScanPermission()) {
            bluetoothAdapter?.cancelDiscovery()
        }
        // Removing the timeout before the result is handled keeps it from also firing and posting
        // a second result.
        handler.removeCallbacks(timeoutRunnable)

        val name = getDeviceName(device)
        val mac = getDeviceAddress(device)

        // Envoyer la notification finale de succès
        val notification = createFoundNotification(name, mac)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID + 1, notification)

        // Arrêter le service
        stopScanAndService(STATUS_FOUND, name, mac) // Passer le résultat final
    }

    /**
     * Runs on the main thread after timeoutMillis. By then discovery may have restarted many times
     * with no match.
     */
    private fun handleScanTimeout() {
        if (hasBluetoothScanPermission()) {
            bluetoothAdapter?.cancelDiscovery()
        }

        // Envoyer la notification finale de timeout
        val notification = createTimeoutNotification(targetValue)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID + 1, notification)

        // Arrêter le service
        stopScanAndService(STATUS_TIMEOUT)
    }

    /**
     * The name and MAC default to "N/A" for every ending other than FOUND.
     */
    private fun stopScanAndService(finalStatus: String? = null, finalName: String? = "N/A", finalMac: String? = "N/A") {
        // Teardown runs only while scanning, so repeated calls (for example from onDestroy after a
        // stop) do nothing here.
        if (isScanning) {
            if (hasBluetoothScanPermission()) {
                bluetoothAdapter?.cancelDiscovery()
            }

            // Désenregistrer le BroadcastReceiver
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is logged and ignored.
                unregisterReceiver(bluetoothReceiver)
            } catch (e: IllegalArgumentException) {
                Log.w("BSS", "Receiver déjà désenregistré.")
            }

            handler.removeCallbacks(timeoutRunnable)
        }
        // Set before the final broadcast, so EXTRA_IS_RUNNING reports false with every final
        // status.
        isScanning = false

        // S'assurer que l'UI est informée du dernier statut
        if (finalStatus != null) {
            // Hors adresse MAC, la première lettre de la cible est mise en minuscule
            val formattedTarget = if (targetType == "Adresse MAC" && targetValue.isNotEmpty()) {
                // For example, "AA:BB" stays "AA:BB", while a name target "CASQUE" becomes
                // "cASQUE". An empty value stays empty in both branches.
                targetValue
            } else {
                targetValue.replaceFirstChar { it.lowercase(Locale.ROOT) }
            }

            sendUpdateBroadcast(
                finalStatus,
                targetType,
                formattedTarget, // Utilisation de la cible formatée
                devicesCount,
                finalName,
                finalMac
            )
        }

        // true removes the foreground notification (id 101); the result notification under id 102
        // remains.
        stopForeground(true)
        stopSelf() // Arrêter le service complètement
    }

    override fun onDestroy() {
        super.onDestroy()
        // Informer l'UI de l'arrêt si le scan était encore actif
        if (isScanning) {
            // Covers destruction while a scan is running: it tears the scan down and reports a
            // manual stop.
            stopScanAndService(STATUS_MANUAL_STOP)
        }
        // Désenregistrer le receiver de demande d'état dans tous les cas
        try {
            // The state receiver is registered on every onStartCommand but removed only here.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stateRequestReceiver)
        } catch (e: Exception) {
            // Ignorer les erreurs si déjà désenregistré
        }
    }

    // --- Communication avec l'Activity ---

    /**
     * Envoie l'état actuel du scan à l'Activity via un LocalBroadcast.
     */
    private fun sendUpdateBroadcast(
        status: String,
        targetType: String,
        targetValue: String,
        count: Int,
        latestDeviceName: String? = "N/A",
        latestDeviceMac: String? = "N/A"
    ) {
        // Carries the current isScanning flag, not a status-derived value, so a RUNNING status can
        // arrive with isRunning false.
        val intent = Intent(ACTION_SCAN_UPDATE).apply {
            putExtra(EXTRA_STATUS, status)
            putExtra(EXTRA_TARGET_TYPE, targetType)
            putExtra(EXTRA_TARGET_VALUE, targetValue)
            putExtra(EXTRA_TARGET_NAME, latestDeviceName)
            putExtra(EXTRA_TARGET_MAC, latestDeviceMac)
            putExtra(EXTRA_DEVICES_COUNT, count)
            putExtra(EXTRA_IS_RUNNING, isScanning)
        }
        // The broadcast goes through LocalBroadcastManager, so only receivers in this app's
        // process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }


    // --- Gestion des Canaux et Notifications ---

    private fun createNotificationChannels() {
        // Channels exist only from Android O. Earlier versions ignore the channel ids and use the
        // priority set on each builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Canal Bas: Pour la notification de service persistante (Foreground)
            val serviceChannel = NotificationChannel(
                CHANNEL_RUNNING_ID,
                "Scan en arrière-plan",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                // The low-importance channel keeps the long-lived scan notification quiet.
                description = "Notification persistante pendant le scan Bluetooth."
            }

            // Canal Haut: Pour la notification finale de succès/échec
            val resultChannel = NotificationChannel(
                CHANNEL_RESULT_ID,
                "Résultat du scan Bluetooth",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                // The high-importance channel makes the success or timeout result prominent.
                description = "Résultat de la recherche de l'appareil cible."
            }

            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(serviceChannel)
            manager.createNotificationChannel(resultChannel)
        }
    }

    private fun createActivityPendingIntent(): PendingIntent {
        val intent = Intent(this, BluetoothScannerActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing activity instance to the front instead
            // of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 and FLAG_UPDATE_CURRENT make all three notifications share one
        // PendingIntent. FLAG_IMMUTABLE is required from Android 12.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * setOngoing keeps the user from dismissing it while the foreground scan runs. The
     * indeterminate progress bar has no real percentage behind it.
     */
    private fun createRunningNotification(targetName: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_RUNNING_ID)
            .setContentTitle("Recherche Bluetooth Active")
            .setContentText(targetName)
            .setSmallIcon(R.drawable.ic_stat_bluetooth_search)
            .setContentIntent(createActivityPendingIntent())
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setProgress(0, 0, true) // Indication visuelle d'activité
            .build()
    }

    /**
     * Auto-cancelled on tap; it is shown after the foreground notification has been removed.
     */
    private fun createFoundNotification(targetName: String, targetMac: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_RESULT_ID)
            .setContentTitle("Succès : Appareil Trouvé")
            .setContentText("$targetName ($targetMac) a été localisé !")
            .setSmallIcon(R.drawable.ic_stat_bluetooth_found)
            .setColor(ContextCompat.getColor(this, android.R.color.holo_green_dark))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(createActivityPendingIntent())
            .build()
    }

    /**
     * Shows the upper-cased target, because handleScanTimeout passes the stored targetValue.
     */
    private fun createTimeoutNotification(targetValue: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_RESULT_ID)
            .setContentTitle("Échec : Scan Terminé")
            .setContentText("Cible ($targetValue) non trouvée après le temps écoulé.")
            .setSmallIcon(R.drawable.ic_stat_bluetooth_error)
            .setColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(createActivityPendingIntent())
            .build()
    }
}
