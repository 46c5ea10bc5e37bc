/*
 * Drives BluetoothScannerActivity and BluetoothScanService together under Robolectric. The
 * activity is reached through MainActivity's settings dialog, the service is built by hand from
 * the intent the start button recorded, and devices arrive as system ACTION_FOUND broadcasts. Each
 * test checks the screen and whether the service stopped itself: for a found target, a timeout, a
 * manual stop, missing permissions and Bluetooth turned off.
 */
package com.example.networkscanner

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class BluetoothScannerTest {

    private val application = RuntimeEnvironment.getApplication()
    private val notificationManager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(notificationManager)

    /**
     * Grants what missingPermissions asks for on API 33 and later; location is not granted.
     */
    private fun grantPermissions() = shadowOf(application).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)

    private fun bluetoothOn(on: Boolean) = shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on)

    /** BluetoothScannerActivity as the settings dialog of MainActivity opens it. */
    private fun openScanner(): ActivityController<BluetoothScannerActivity> {
        val main = launchApp() as MainActivity
        // Going through the settings button checks that the dialog really starts this activity.
        main.openSettings().findViewById<Button>(R.id.find_bluetooth_button).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(BluetoothScannerActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(BluetoothScannerActivity::class.java, intent).setup()
    }

    private fun ActivityController<BluetoothScannerActivity>.text(id: Int) = get().findViewById<TextView>(id).text.toString()

    /** Presses start and runs the service with the intent that the activity sent. */
    private fun ActivityController<BluetoothScannerActivity>.startSearch(typePosition: Int, value: String): ServiceController<BluetoothScanService> {
        get().findViewById<Spinner>(R.id.targetTypeSpinner).setSelection(typePosition)
        get().findViewById<EditText>(R.id.targetValueEditText).setText(value)
        get().findViewById<Button>(R.id.startScanButton).performClick()
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent. startCommand(0, 1) delivers it with flags 0 and start id 1, and
        // idling lets its broadcasts reach the activity.
        val intent = shadowOf(application).nextStartedService
        assertEquals(BluetoothScanService.ACTION_START, intent.action)
        return Robolectric.buildService(BluetoothScanService::class.java, intent).create().startCommand(0, 1).also {
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun deviceFound(name: String?, mac: String) {
        // Builds a device with the given address and name, delivered the way the Bluetooth stack
        // sends ACTION_FOUND.
        val device = ShadowBluetoothDevice.newInstance(mac)
        shadowOf(device).setName(name)
        application.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs once by name and once by MAC, each time with a value whose letter case differs from the
     * device's. Notifications are cleared first so the check of notification 102 sees only this
     * round. A non-matching device raises the count without a result; the matching one ends the
     * search.
     */
    @Test
    fun targetFoundByNameOrByMacEndsInFound() {
        grantPermissions()
        bluetoothOn(true)
        for ((typePosition, value) in listOf(0 to "casque jbl", 1 to "aa:bb:cc:dd:ee:ff")) {
            notificationManager.cancelAll()
            val scanner = openScanner()
            val service = scanner.startSearch(typePosition, value)
            assertEquals("Appareils détectés : 0", scanner.text(R.id.totalDevicesFoundTextView))

            deviceFound("Enceinte", "11:22:33:44:55:66")
            assertEquals("Appareils détectés : 1", scanner.text(R.id.totalDevicesFoundTextView))
            assertEquals("", scanner.text(R.id.finalStatutextView))

            deviceFound("Casque JBL", "AA:BB:CC:DD:EE:FF")
            assertEquals("Appareil trouvé : Casque JBL (AA:BB:CC:DD:EE:FF)", scanner.text(R.id.finalStatutextView))
            assertEquals("Appareils détectés : 2", scanner.text(R.id.totalDevicesFoundTextView))
            assertEquals(R.drawable.ic_stat_bluetooth_found, notifications.getNotification(102).smallIcon.resId)
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
        }
    }

    /**
     * A duration of "1" means 60 000 ms. After 59 s of looper time nothing is shown, and the last
     * second brings the timeout result, the error icon and the service's own stop. With continuous
     * scan on, the next start sends a timeout of 0; the default -1 tells a missing extra from 0.
     */
    @Test
    fun timeoutEndsInTimeoutAndAContinuousScanHasNone() {
        grantPermissions()
        bluetoothOn(true)
        settings().edit().putString("bluetooth_scan_duration", "1").commit()
        val scanner = openScanner()
        val service = scanner.startSearch(0, "Montre")
        deviceFound("Enceinte", "11:22:33:44:55:66")

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertEquals("", scanner.text(R.id.finalStatutextView))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Cible (mONTRE) non trouvée : temps écoulé", scanner.text(R.id.finalStatutextView))
        assertEquals(R.drawable.ic_stat_bluetooth_error, notifications.getNotification(102).smallIcon.resId)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)

        settings().edit().putBoolean("continuous_bluetooth_scan", true).commit()
        scanner.get().findViewById<Button>(R.id.startScanButton).performClick()
        assertEquals(0L, shadowOf(application).nextStartedService.getLongExtra(BluetoothScanService.EXTRA_TIMEOUT_MILLIS, -1))
    }

    @Test
    fun stopButtonEndsInManualStopAndARunningScanShowsAgainOnReturn() {
        grantPermissions()
        bluetoothOn(true)
        val scanner = openScanner()
        val service = scanner.startSearch(1, "AA:BB:CC:DD:EE:FF")

        // While paused the receiver is unregistered, so this device is not shown yet. Resuming
        // sends the state request, whose reply brings the count to 1 and the running status back.
        scanner.pause()
        deviceFound("Enceinte", "11:22:33:44:55:66")
        assertEquals("Appareils détectés : 0", scanner.text(R.id.totalDevicesFoundTextView))
        scanner.resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Appareils détectés : 1", scanner.text(R.id.totalDevicesFoundTextView))
        assertEquals("Recherche de AA:BB:CC:DD:EE:FF en cours...", scanner.text(R.id.scanner_status_text))

        scanner.get().findViewById<Button>(R.id.stopScanButton).performClick()
        // The stop intent goes to the same service instance with start id 2.
        service.withIntent(shadowOf(application).nextStartedService).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Recherche arrêtée manuellement", scanner.text(R.id.finalStatutextView))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun withoutPermissionsItAsksAndWithBluetoothOffTheServiceStops() {
        // Permissions are not granted yet, so the press only requests them and no service start is
        // recorded.
        bluetoothOn(true)
        val scanner = openScanner()
        scanner.get().findViewById<Button>(R.id.startScanButton).performClick()
        assertNull(shadowOf(application).nextStartedService)
        assertTrue(shadowOf(scanner.get()).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.BLUETOOTH_SCAN))

        grantPermissions()
        // With Bluetooth off the service stops itself. Even a matching device then posts no
        // notification and leaves the result empty.
        bluetoothOn(false)
        val service = scanner.startSearch(0, "Casque JBL")
        deviceFound("Casque JBL", "AA:BB:CC:DD:EE:FF")
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(notifications.getNotification(102))
        assertEquals("", scanner.text(R.id.finalStatutextView))
    }
}
