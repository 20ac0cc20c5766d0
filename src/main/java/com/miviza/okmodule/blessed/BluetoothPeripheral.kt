package com.miviza.okmodule.blessed

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt

// A lock found by the scan: its device, its advertised name and the GATT connection open to it.
class BluetoothPeripheral(val device: BluetoothDevice, val name: String?) {
    /**
     * This is set once the connection is up, and null otherwise. sendPayload fails while it is
     * null.
     */
    var gatt: BluetoothGatt? = null
}
