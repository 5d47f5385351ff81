/*
 * Each asynchronous Bluetooth step reports back to the blocking caller through a one-slot queue.
 * The scan callback hands over the first matching device. The GATT callbacks chain connection,
 * service discovery and the write, and each one either starts the next step or offers a final
 * Result. The caller polls each queue with a timeout and turns null into a Failure, so callers
 * only see Success or a Failure with a short reason.
 */
package com.obtenor.app

import android.bluetooth.*
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

// Sends one command to the laptop over Bluetooth LE: scan for the laptop's service,
// connect, write the command to its characteristic and wait for the write to be
// confirmed. Every wait is bounded, so the internet fallback starts within seconds.
object BleTrigger {
    val SERVICE_UUID: UUID = UUID.fromString("6f62746e-6f72-4000-8000-000000000001")
    val COMMAND_UUID: UUID = UUID.fromString("6f62746e-6f72-4000-8000-000000000002")
    /**
     * The two waits add up, so a send takes at most about 10 s: 5 s to find the device plus 5 s
     * for the exchange.
     */
    private const val SCAN_SECONDS = 5L
    private const val GATT_SECONDS = 5L

    sealed class Result {
        object Success : Result()
        data class Failure(val reason: String) : Result()
    }

    // Blocks the calling (IO) thread; never call it on the main thread.
    fun send(context: Context, command: String): Result {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
            ?: return Result.Failure("Bluetooth is off or missing")

        // With capacity one, offer returns false instead of blocking the callback when a second
        // result arrives, so the first advertiser found is used.
        val found = ArrayBlockingQueue<BluetoothDevice>(1)
        val scan = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                found.offer(result.device)
            }
        }
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        scanner.startScan(listOf(filter), ScanSettings.Builder().build(), scan)
        val device = try {
            found.poll(SCAN_SECONDS, TimeUnit.SECONDS)
        } finally {
            // This runs whether poll returns a device, times out with null or is interrupted, so
            // the scan never outlives this call.
            scanner.stopScan(scan)
        } ?: return Result.Failure("No laptop found")

        // The first outcome of the GATT exchange wins; later ones are dropped.
        val done = ArrayBlockingQueue<Result>(1)
        val gatt = device.connectGatt(context, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                val connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED
                // A false from discoverServices fails at once instead of waiting out the 5 s.
                if (!connected || !gatt.discoverServices()) done.offer(Result.Failure("Connection failed"))
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                val characteristic = gatt.getService(SERVICE_UUID)?.getCharacteristic(COMMAND_UUID)
                if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null) {
                    done.offer(Result.Failure("Laptop service not found"))
                    return
                }
                characteristic.value = command.toByteArray(Charsets.UTF_8)
                if (!gatt.writeCharacteristic(characteristic)) done.offer(Result.Failure("Write failed"))
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                // Only this callback yields Success, so the command counts as sent only after the
                // write is confirmed.
                done.offer(if (status == BluetoothGatt.GATT_SUCCESS) Result.Success else Result.Failure("Write failed"))
            }
        })
        return try {
            done.poll(GATT_SECONDS, TimeUnit.SECONDS) ?: Result.Failure("Timed out")
        } finally {
            // close runs after success, failure and timeout alike, and the ?. skips it when
            // connectGatt gave null.
            gatt?.close()
        }
    }
}
