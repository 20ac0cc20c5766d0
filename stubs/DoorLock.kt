// Stand-in for a room's door lock, a device that can't be had here. It plays the lock on
// Robolectric's Bluetooth shadows: advertises "OKV2:" and the room id as eight hex digits, offers
// the serial service with its writable RX characteristic, and keeps the keys written to it.
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.miviza.okmodule.helper.BluetoothHandler.Companion.RX_UUID
import com.miviza.okmodule.helper.BluetoothHandler.Companion.SERVICE_UUID
import org.robolectric.Shadows.shadowOf

class DoorLock(roomId: Int) {
    val name = "OKV2:%08x".format(roomId)
    var refuseConnection = false
    var refuseWrite = false
    val connections = ArrayList<BluetoothGatt>()
    val receivedKeys get() = connections.mapNotNull { shadowOf(it).latestWrittenBytes?.toString(Charsets.UTF_8) }

    init {
        @Suppress("DEPRECATION")
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("%012X".format(roomId).chunked(2).joinToString(":"))
        shadowOf(device).setGattConnectionInterceptor { gatt -> connect(gatt, device.address) }
        // The advertisement carries the complete local name (AD type 0x09).
        val record = byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0))
    }

    private fun connect(gatt: BluetoothGatt, address: String) {
        val shadow = shadowOf(gatt)
        if (refuseConnection) {
            shadow.gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
            return
        }
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(RX_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        shadow.addDiscoverableService(service)
        if (refuseWrite) shadow.setWriteCharacteristicResult(BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
        connections.add(gatt)
        shadow.notifyConnection(address)
    }
}
