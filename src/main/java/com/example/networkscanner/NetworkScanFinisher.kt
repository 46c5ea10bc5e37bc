/*
 * Closes a network scan: it reports an error if no device was found, shows a completion toast and
 * clears the scanning state, all on whichever thread calls finish.
 */
package com.example.networkscanner

import android.widget.Toast

class NetworkScanFinisher(private val activity: MainActivity) {

    fun finish() {
        if (activity.deviceList.isEmpty()) {
            activity.displayError("Aucun appareil n'a été trouvé. Cela peut être dû à un pare-feu bloquant le scan sur ce réseau. Essayez de changer le mode de détection dans les paramètres.")
        }
        Toast.makeText(activity, "Scan réseau terminé", Toast.LENGTH_SHORT).show()
        activity.setScanningState(false)
    }
}
