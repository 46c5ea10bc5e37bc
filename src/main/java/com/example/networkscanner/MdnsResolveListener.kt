/*
 * Turns a resolved mDNS service into a device entry and skips any service whose name-and-address
 * key is already in the activity's shared discoveredDevices map. A failed resolution is only
 * logged, and no device is added for it.
 */
package com.example.networkscanner

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import com.example.networkscanner.MainActivity.Device

class MdnsResolveListener(private val activity: MainActivity) : NsdManager.ResolveListener {

    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        Log.e("mDNS", "Échec de la résolution du service: $errorCode")
    }

    override fun onServiceResolved(serviceInfo: NsdServiceInfo?) {
        serviceInfo?.let {
            val key = "${it.serviceName}:${it.host.hostAddress}"
            if (!activity.discoveredDevices.containsKey(key)) {
                val newDevice = Device(it.serviceName, it.host.hostAddress, "N/A")
                // The list, adapter and counter change on the UI thread, while the key below is
                // stored in the map at once on the calling thread.
                activity.runOnUiThread {
                    activity.deviceList.add(newDevice)
                    activity.deviceAdapter.notifyDataSetChanged()
                    activity.deviceCountTextView.text = "Appareils détectés : ${activity.deviceList.size}"
                }
                activity.discoveredDevices[key] = newDevice
                Log.i("mDNS", "Appareil résolu et ajouté: ${newDevice.name} à l'adresse ${newDevice.ip}")
            }
        }
    }
}
