package sk.torvaza.app.tracking

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Finds the MAC address of a Bluetooth device connected over A2DP or Headset.
 *
 * 1. Guard `hasPermission` and a missing or disabled `BluetoothAdapter`.
 * 2. Check `BluetoothProfile.STATE_CONNECTED` for A2DP/Headset before
 *    enumerating through a proxy.
 * 3. Enumerate connected devices through the `BluetoothProfile` proxy and
 *    take their MAC addresses.
 */
object CarBluetoothMonitor {
    /**
     * Returns the MAC of the currently connected car (A2DP or Headset profile)
     * if any, or null. Requires BLUETOOTH_CONNECT; returns null if permission
     * is missing.
     */
    suspend fun connectedCarMac(context: Context): String? {
        if (!hasPermission(context)) return null
        val adapter = adapter(context) ?: return null
        if (!adapter.isEnabled) return null

        // Cheap pre-check: is there ANY A2DP/Headset connection at all?
        val a2dpState = runCatching {
            // A throw here yields null, which the check below treats as not connected.
            adapter.getProfileConnectionState(BluetoothProfile.A2DP)
        }.getOrNull()
        val headsetState = runCatching {
            adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
        }.getOrNull()
        if (a2dpState != BluetoothProfile.STATE_CONNECTED &&
            headsetState != BluetoothProfile.STATE_CONNECTED
        ) return null

        // A2DP wins when both profiles are connected; Headset is queried only when A2DP is not.
        val profile = if (a2dpState == BluetoothProfile.STATE_CONNECTED)
            BluetoothProfile.A2DP else BluetoothProfile.HEADSET

        // The proxy listener may never call back; give up after 3 seconds
        // and return null.
        return withTimeoutOrNull(3000L) {
            // Only the first connected device's MAC is returned; an empty list also gives null.
            connectedDevices(context, adapter, profile).firstOrNull()
        }
    }

    @SuppressLint("MissingPermission") // caller checked hasPermission()
    private suspend fun connectedDevices(
        context: Context,
        adapter: BluetoothAdapter,
        profile: Int,
    ): List<String> = suspendCancellableCoroutine { cont ->
        val listener = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(p: Int, proxy: BluetoothProfile) {
                // Reading the devices or closing the proxy may throw; failures
                // fall back to an empty list and are otherwise ignored.
                val devices = runCatching {
                    proxy.connectedDevices.map { it.address }
                }.getOrDefault(emptyList())
                // Prevents a second resume, e.g. a later disconnect callback or after the timeout
                // cancelled the wait.
                if (cont.isActive) cont.resume(devices)
                // The proxy is closed after resuming, even when reading the devices failed: closing
                // may call onServiceDisconnected at once, which must not resume with an empty list.
                runCatching { adapter.closeProfileProxy(p, proxy) }
            }

            override fun onServiceDisconnected(p: Int) {
                if (cont.isActive) cont.resume(emptyList())
            }
        }
        val requested = runCatching {
            adapter.getProfileProxy(context, listener, profile)
        }.getOrDefault(false)
        // When the request fails or throws, no callback will come, so resume now rather than
        // waiting out the timeout.
        if (!requested && cont.isActive) cont.resume(emptyList())
    }

    private fun adapter(context: Context): BluetoothAdapter? {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31); earlier versions
     * skip the check.
     */
    fun hasPermission(context: Context): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    } else true
}
