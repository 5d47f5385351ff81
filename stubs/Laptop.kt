// Stand-in for the laptop, a Bluetooth LE device that can't be had here. Built on
// Robolectric's Bluetooth shadows, it turns the phone's Bluetooth on, advertises
// BleTrigger's service, accepts the GATT connection, offers the writable command
// characteristic and shows what was written to it.
package stubs

import android.bluetooth.*
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import com.obtenor.app.BleTrigger
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Laptop(context: Context) {
    private var gatt: BluetoothGatt? = null

    val received: String?
        get() = gatt?.let { shadowOf(it).latestWrittenBytes?.decodeToString() }

    init {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("0B:7E:00:00:00:01")
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val service = BluetoothGattService(BleTrigger.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(BluetoothGattCharacteristic(BleTrigger.COMMAND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            shadowOf(gatt).addDiscoverableService(service)
            this.gatt = gatt
            gatt.connect()
        }
        // Advertising data: one "complete list of 128-bit service UUIDs" entry, little-endian.
        val uuid = BleTrigger.SERVICE_UUID
        val advertisement = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put(17).put(7)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, 0))
    }
}
