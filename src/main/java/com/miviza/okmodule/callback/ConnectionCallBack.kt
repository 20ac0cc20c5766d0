/*
 * Reports each step of the Bluetooth work back to the manager: the scan ends with a found or a
 * not-found call, and the door ends with a success or a failure.
 */
package com.miviza.okmodule.callback

import com.miviza.okmodule.blessed.BluetoothPeripheral

// What BluetoothHandler reports to the manager.
interface ConnectionCallBack {
    fun onConnected(peripheral: BluetoothPeripheral?)
    fun onDisconnect(peripheral: BluetoothPeripheral?)
    fun onConnectingFailed(peripheral: BluetoothPeripheral?)
    fun onDeviceFound(peripheral: BluetoothPeripheral?)
    fun deviceNotFound()
    fun doorOpenedFailure(peripheral: BluetoothPeripheral?, result: String?)
    fun doorOpenedSuccess(peripheral: BluetoothPeripheral?, result: String?)
    fun onScanStopped()
}
