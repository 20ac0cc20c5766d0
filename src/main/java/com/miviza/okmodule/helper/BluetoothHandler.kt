/*
 * Drives the lock's Bluetooth LE side for the manager: it scans by advertised name, opens a GATT
 * connection, writes the key once and closes. Every outcome goes to the one ConnectionCallBack
 * given when the shared instance was first made. Calls must follow this order: scanForDevices,
 * then connectDevices on the found peripheral, then sendPayload once onConnected arrives. The
 * write needs the gatt stored on the peripheral and its discovered service.
 */
package com.miviza.okmodule.helper

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.miviza.okmodule.blessed.BluetoothPeripheral
import com.miviza.okmodule.callback.ConnectionCallBack
import java.util.UUID

@SuppressLint("MissingPermission")
class BluetoothHandler private constructor(private val context: Context, private val callBack: ConnectionCallBack) {

    /**
     * Holds the scan window, so its timer runs on the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        const val SCAN_PERIOD = 10_000L
        val SERVICE_UUID: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val RX_UUID: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")

        @SuppressLint("StaticFieldLeak")
        private var INSTANCE: BluetoothHandler? = null

        // Only the first call builds the instance. Later calls return that instance unchanged, and
        // their context and callBack are not used.
        fun getInstance(context: Context, callBack: ConnectionCallBack): BluetoothHandler {
            if (INSTANCE == null) {
                INSTANCE = BluetoothHandler(context.applicationContext, callBack)
            }
            return INSTANCE!!
        }
    }

    // Scans for the lock's advertised name for SCAN_PERIOD. The callback and the window are set up
    // first, as a match may be reported from inside startScan.
    fun scanForDevices(name: String?) {
        val scanner = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner
        lateinit var scanCallback: ScanCallback
        // Runs only if no match came within SCAN_PERIOD. It stops the scan, then reports both the
        // stop and the miss.
        val window = Runnable {
            scanner?.stopScan(scanCallback)
            callBack.onScanStopped()
            callBack.deviceNotFound()
        }
        scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // A queued window means this is the first match in time. Once the window has run,
                // or a first match has removed it, later results are dropped, so each scan reports
                // at most one outcome.
                if (!handler.hasCallbacks(window)) return
                handler.removeCallbacks(window)
                scanner?.stopScan(this)
                callBack.onScanStopped()
                callBack.onDeviceFound(BluetoothPeripheral(result.device, result.scanRecord?.deviceName))
            }
        }
        handler.postDelayed(window, SCAN_PERIOD)
        // Only advertisements whose device name equals name pass; the scanner does the matching,
        // not onScanResult.
        val filters = listOf(ScanFilter.Builder().setDeviceName(name).build())
        // If there is no adapter or scanner, nothing starts, and the window still reports not
        // found after SCAN_PERIOD.
        scanner?.startScan(filters, ScanSettings.Builder().build(), scanCallback)
    }

    // A new connection each time, taken from the callbacks' argument.
    fun connectDevices(peripheral: BluetoothPeripheral) {
        peripheral.device.connectGatt(context, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                // The gatt is stored only on connect, and services are discovered before
                // onConnected, so sendPayload can find the RX characteristic.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    peripheral.gatt = gatt
                    gatt.discoverServices()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close()
                    // A disconnect of the stored gatt means a link that had connected has dropped.
                    // Any other disconnect is a failed connect: a refusal before STATE_CONNECTED
                    // never set peripheral.gatt, so it goes to onConnectingFailed.
                    if (peripheral.gatt === gatt) {
                        peripheral.gatt = null
                        callBack.onDisconnect(peripheral)
                    } else {
                        callBack.onConnectingFailed(peripheral)
                    }
                }
            }

            // Reports onConnected whatever the status; a missing service then shows up in
            // sendPayload as a failure.
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                callBack.onConnected(peripheral)
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                // The write's result arrives here, and only after sendPayload's
                // writeCharacteristic returned true.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callBack.doorOpenedSuccess(peripheral, "Door Opened")
                } else {
                    callBack.doorOpenedFailure(peripheral, "Door Open Failed")
                }
            }
        })
    }

    @Suppress("DEPRECATION")
    fun sendPayload(peripheral: BluetoothPeripheral?, key: String?) {
        val gatt = peripheral?.gatt
        val characteristic = gatt?.getService(SERVICE_UUID)?.getCharacteristic(RX_UUID)
        // A null key, no stored gatt or no RX characteristic each end in the same failure report,
        // with nothing written.
        if (key == null || characteristic == null) {
            callBack.doorOpenedFailure(peripheral, "Door Open Failed")
            return
        }
        characteristic.value = key.toByteArray(Charsets.UTF_8)
        // A false result means the write never started, so no onCharacteristicWrite follows and
        // the failure is reported here.
        if (!gatt.writeCharacteristic(characteristic)) {
            callBack.doorOpenedFailure(peripheral, "Door Open Failed")
        }
    }

    // A closed connection reports nothing more.
    fun disconnectDevice(peripheral: BluetoothPeripheral?) {
        peripheral?.gatt?.close()
        // Clearing gatt after close also makes any later sendPayload on this peripheral fail at
        // once.
        peripheral?.gatt = null
    }
}
