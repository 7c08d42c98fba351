package sk.torvaza.app.tracking

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import sk.torvaza.app.di.ServiceLocator

/** Pripojenie k Bluetooth auta zvýši detekciu, odpojenie ukončí jazdu. */
class CarBluetoothReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val mac = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.address ?: return
        val pendingResult = goAsync()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch {
            try {
                // Only a device bound to a vehicle counts as the car.
                val vehicle = ServiceLocator.provide(context).vehicleRepository.findByBluetoothAddress(mac) ?: return@launch
                when (intent.action) {
                    BluetoothDevice.ACTION_ACL_CONNECTED -> {
                        EventLog.bluetooth(context, "Auto pripojené", "${vehicle.name} · $mac")
                        TrackingService.boostDetection(context)
                    }
                    BluetoothDevice.ACTION_ACL_DISCONNECTED -> TrackingService.carDisconnected(context)
                }
            } finally {
                pendingResult.finish()
            }
        }
    }
}
