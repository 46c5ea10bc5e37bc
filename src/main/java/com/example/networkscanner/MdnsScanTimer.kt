/*
 * Ends the mDNS and SSDP scans after a fixed wait: run suspends for duration milliseconds, stops
 * both scans through the activity, then on the main thread shows a toast, reports an empty list
 * and clears the scanning state.
 */
package com.example.networkscanner

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class MdnsScanTimer(private val duration: Long, private val activity: MainActivity) {

    suspend fun run() {
        delay(duration)
        activity.stopMdnsSsdpScans()
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, "Scan mDNS terminé", Toast.LENGTH_SHORT).show()
            if (activity.deviceList.isEmpty()) {
                activity.displayError("Aucun service mDNS n'a été trouvé. Cela peut être dû à une configuration réseau restrictive.")
            }
            activity.setScanningState(false)
        }
    }
}
