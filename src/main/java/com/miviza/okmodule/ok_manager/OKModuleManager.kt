/*
 * Drives a guest door-unlock flow that joins a keys web service with a Bluetooth lock. fetchKeys
 * stores the server's key response and reports the room titles, and scanDevices turns a chosen
 * title back into a room id and then into an "OKV2:"-prefixed hex string used to find or scan for
 * the lock. The BluetoothHandler reports back through the ConnectionCallBack methods. Once a lock
 * connects, the room id is sent to the server, the returned key is written to the selected
 * peripheral, and the result goes to the registered OKModuleCallBack before disconnecting. OKInit
 * must run before scanning, and fetchKeys before scanDevices, because lookups read the stored
 * response.
 */
package com.miviza.okmodule.ok_manager

import android.annotation.SuppressLint
import android.app.Application
import android.util.Log
import com.google.gson.Gson
import com.miviza.okcsdk.utility.Utilities
import com.miviza.okmodule.blessed.BluetoothPeripheral
import com.miviza.okmodule.callback.ConnectionCallBack
import com.miviza.okmodule.callback.OKModuleCallBack
import com.miviza.okmodule.data.Api.WebService
import com.miviza.okmodule.data.model.GuestAdditionModule.AdditionalModuleResponse
import com.miviza.okmodule.data.model.GuestMobileKeys.GuestMobileKeysResponse
import com.miviza.okmodule.helper.BluetoothHandler
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shared single instance that is also the handler's ConnectionCallBack, so every Bluetooth event
 * of the flow arrives in the override methods below.
 */
class OKModuleManager(private val mApplication:Application) : ConnectionCallBack  {

    /**
     * Null until OKInit. Every use is a safe call, so before then scanning, sending the key and
     * disconnecting silently do nothing.
     */
    private var blutoothhandler: BluetoothHandler? = null
    /**
     * Peripherals are cached under their advertised name, but scanDevices looks them up by the
     * "OKV2:" hex string. A cache hit, which skips a fresh scan, therefore happens only when a
     * found device's name equals that string.
     */
    private val knownPeripherals: HashMap<String?, BluetoothPeripheral?> = HashMap()
    /**
     * Set by onDeviceFound. sendKeyForOpenDoor writes the key to it and disconnects it on server
     * errors.
     */
    private var mSelectedPeriferal: BluetoothPeripheral? = null
    private var mRoomList: ArrayList<String?>? = null
    private var mOKModuleCallBack : OKModuleCallBack? = null

    /**
     * Room id that onConnected sends to the server. It is 0 when the last title matched nothing.
     */
    private var mSelectedRoomId: Int? = 0


    /**
     * Register before OKInit, otherwise initializationSuccess is sent to no callback.
     */
    fun registerOKModuleCallback(okModuleCallBack : OKModuleCallBack) {
        this.mOKModuleCallBack = okModuleCallBack
    }

    companion object {
        @Volatile
        @SuppressLint("StaticFieldLeak")
        private var INSTANCE: OKModuleManager? = null

        /**
         * If the first call passes null, INSTANCE stays null and the !! throws a
         * NullPointerException. Later calls ignore their argument and return the existing
         * instance.
         */
        fun getInstance(application: Application?): OKModuleManager {
            if (INSTANCE == null) {
                INSTANCE = application?.let { OKModuleManager(it) }
            }
            return INSTANCE!!
        }
    }

    fun scanDevices(roomTitle: String?) {
        Log.e("roomTitle", roomTitle.toString())
        mSelectedRoomId = getIdFromLocal(roomTitle)
        Log.e("roomId", mSelectedRoomId.toString())
        // The id is null only when a matching module has a null id. In that case null serves as
        // both the cache key and the scan filter.
        val iDinHexa = if(mSelectedRoomId != null) getIDinHexa(mSelectedRoomId!!) else null
        if (knownPeripherals.containsKey(iDinHexa)) {
            onDeviceFound(knownPeripherals[iDinHexa]!!)
        } else {
            blutoothhandler?.scanForDevices(iDinHexa)
        }
    }

    /**
     * Parses the response that fetchKeys saved. The main module is checked first, and additional
     * modules are searched only if its room differs; among those, the last module with a matching
     * room wins. Returns 0 when nothing is stored or nothing matches.
     */
    private fun getIdFromLocal(locTitle: String?): Int? {
        var id: Int? = 0
        val value = Utilities.getValue("fetch_key_response", "", mApplication)
        if (!value.isNullOrEmpty()) {
            val gson = Gson()
            val mobileKeysResponse = gson.fromJson(
                value,
                GuestMobileKeysResponse::class.java
            )

            if (mobileKeysResponse != null) {
                val data = mobileKeysResponse.data
                if (data != null) {
                    if (data.module?.room == locTitle)
                        id = data.module?.id
                    else {
                        val additionalModules = data.additionalModules
                        if (additionalModules != null && additionalModules.size > 0) {
                            for (model in additionalModules) {
                                if (model?.room == locTitle)
                                    id =  model?.id
                            }
                        }
                    }
                }
            }
        }
        return id
    }


    // Left-pads the hex room id with zeros to eight digits and prefixes it with "OKV2:"
    private fun getIDinHexa(roomId: Int): String {
        // Example: roomId 255 gives "ff", which is padded to "000000ff" and returned as
        // "OKV2:000000ff". A negative id already yields eight hex digits, so no padding is added.
        val hexRoomIdVal = Integer.toHexString(roomId)
        val hexRoomId = StringBuilder()
        hexRoomId.append(hexRoomIdVal)
        if (hexRoomIdVal.length < 8) {
            // Inserts one zero per pass and breaks at eight characters. For id 5 ("5") that takes
            // seven passes.
            for (i in 0..8) {
                hexRoomId.insert(0, "0")
                if (hexRoomId.length == 8) {
                    break
                }
            }
        }
        hexRoomId.insert(0, "OKV2:")
        Log.e("hexRoomId", hexRoomId.toString())
        return hexRoomId.toString()
    }

    /**
     * Saves the live or dev endpoint under "base_url", then builds the Bluetooth handler with this
     * manager as its callback, and only then signals success.
     */
    fun OKInit(isForLive: Boolean) {
        val baseUrl:String?
        if(isForLive){
            baseUrl = "https://api.hotelsdk.example/api/sdk/guest/v2/"
            Utilities.saveValue("base_url",baseUrl,mApplication)
        }else{
            baseUrl = "https://api-dev.hotelsdk.example/api/sdk/guest/v2/"
            Utilities.saveValue("base_url",baseUrl,mApplication)
        }

        blutoothhandler = BluetoothHandler.getInstance(mApplication, this)
        mOKModuleCallBack?.initializationSuccess()
    }


    /**
     * The token is saved under "auth_token" first, because sendKeyForOpenDoor reads it from there
     * and does not take it as an argument.
     */
    fun fetchKeys(okModuleToken:String){
        Utilities.saveValue("auth_token", okModuleToken, mApplication)
        val mService: WebService =
            Utilities.getRetrofit(mApplication)
                .create(WebService::class.java)
        mService.fetchKeys(token = okModuleToken).enqueue(object : Callback<GuestMobileKeysResponse> {
            override fun onResponse( call: Call<GuestMobileKeysResponse>?,
                                     response: Response<GuestMobileKeysResponse>?) {
                // The same list object is reused and cleared on every response, so a caller still
                // holding the list from an earlier fetchKeySuccess will see it change.
                if (mRoomList == null) {
                    mRoomList = ArrayList()
                }else{
                    mRoomList!!.clear()
                }
                if (response != null) {
                    val mobileKeysResponse = response.body()
                    if (mobileKeysResponse != null) {
                        val data = mobileKeysResponse.data
                        if (data != null) {
                            if (data.module != null) {
                                if (data.module.room != null) {
                                    // The main module's room comes first, followed by additional
                                    // modules in order. Null modules and null rooms are skipped.
                                    mRoomList!!.add(data.module.room)
                                }
                            }
                            val additionalModules = data.additionalModules
                            if (additionalModules != null && additionalModules.size > 0) {
                                for (model in additionalModules) {
                                    if (model != null) {
                                        if (model.room != null) {
                                            mRoomList!!.add(model.room)
                                        }
                                    }
                                }
                            }
                        }
                        // The whole body is stored as JSON so that getIdFromLocal can later map a
                        // room title to its id without another request.
                        val gson = Gson()
                        val myJson = gson.toJson(mobileKeysResponse)
                        Utilities.saveValue("fetch_key_response",myJson, mApplication)
                        mOKModuleCallBack?.fetchKeySuccess(mRoomList)
                    }
                }
                // This is checked apart from the body. For an error response the body is null, so
                // only this branch reports. A 500 gets a fixed message, and other codes go through
                // handleApiError.
                if (response != null) {
                    if (response.errorBody() != null) {
                        if (response.code() == 500) {
                            Log.e("error", "someting went problem")
                            mOKModuleCallBack?.fetchKeyFailure("Internel server error")
                        } else {
                            val errorMsg= Utilities.handleApiError(
                                response.errorBody(), mApplication)
                            mOKModuleCallBack?.fetchKeyFailure(errorMsg)
                        }
                    }
                }
            }

            override fun onFailure( call: Call<GuestMobileKeysResponse>?,
                                    t: Throwable?) {
                // Transport failures, such as having no network, land here and always report the
                // same fixed message.
                if (t != null) {
                    Log.e("verify code failure::", t.message ?: "")
                    mOKModuleCallBack?.fetchKeyFailure("Internel server error")
                }
            }
        })


    }


    /**
     * Called from onConnected. Requests the key for roomID using the stored token, or an empty
     * string if none is stored, then passes data.key to sendPayload for the selected peripheral.
     */
    fun sendKeyForOpenDoor(roomID:Int) {
        val token = Utilities.getValue("auth_token", "", mApplication)
        val mService: WebService =
            Utilities.getRetrofit(mApplication).create(
                WebService::class.java
            )

        mService.sendKeyForOpenDoor(token = token ?: "", roomID).enqueue(object : Callback<AdditionalModuleResponse> {
            override fun onResponse(
                call: Call<AdditionalModuleResponse>?,
                response: Response<AdditionalModuleResponse>?
            ) {
                if (response != null) {
                    val additionalModuleResponse = response.body()
                        if (additionalModuleResponse != null) {
                                blutoothhandler?.sendPayload(mSelectedPeriferal, additionalModuleResponse.data?.key)
                        }
                }
                if (response != null) {
                    if (response.errorBody() != null) {
                        if (response.code() == 500) {
                            mOKModuleCallBack?.openDoorFailure("Internel server error")
                            Log.e("error", "someting went problem")
                        } else {
                            val errorMsg= Utilities.handleApiError(
                                response.errorBody(), mApplication
                            )
                            mOKModuleCallBack?.openDoorFailure(errorMsg)
                        }
                        // On any server error the link is dropped, since no key will be written.
                        blutoothhandler?.disconnectDevice(mSelectedPeriferal)
                    }
                }
            }

            override fun onFailure(
                call: Call<AdditionalModuleResponse>?,
                t: Throwable?
            ) {
                if (t != null) {
                    mOKModuleCallBack?.openDoorFailure("Internel server error")
                    Log.e("verify code failure::", t.message ?: "")
                    blutoothhandler?.disconnectDevice(mSelectedPeriferal)
                }
            }
        })
    }

    /**
     * A successful connection starts the key request, using the room id set by the most recent
     * scanDevices call.
     */
    override fun onConnected(peripheral: BluetoothPeripheral?) {
        mSelectedRoomId?.let { sendKeyForOpenDoor(it) }
    }

    /**
     * Every disconnect the handler reports is passed on as an openDoorFailure, whatever caused it.
     */
    override fun onDisconnect(peripheral: BluetoothPeripheral?) {
        mOKModuleCallBack?.openDoorFailure("Device Disconnected")
    }

    override fun onConnectingFailed(peripheral: BluetoothPeripheral?) {
        mOKModuleCallBack?.openDoorFailure("Device connecting failed")
    }


    override fun onDeviceFound(peripheral: BluetoothPeripheral?) {
        // A null peripheral ends in an exception rather than being ignored.
        if (peripheral == null) throw NullPointerException()
        // Only the first peripheral seen under a name is cached, yet the newly found one is always
        // selected and connected.
        if (!knownPeripherals.containsKey(peripheral.name)) {
            knownPeripherals[peripheral.name] = peripheral
        }
        mSelectedPeriferal = peripheral
        blutoothhandler?.connectDevices(peripheral)
    }

    /**
     * Scan outcomes go to scanResult, not to the open-door callbacks.
     */
    override fun deviceNotFound() {
        mOKModuleCallBack?.scanResult("Device not found")
    }

    /**
     * Both door outcomes end by disconnecting the peripheral named in the event, which need not be
     * mSelectedPeriferal.
     */
    override fun doorOpenedFailure(peripheral: BluetoothPeripheral?, result: String?) {
        mOKModuleCallBack?.openDoorFailure(result)
        blutoothhandler?.disconnectDevice(peripheral)
    }

    override fun doorOpenedSuccess(peripheral: BluetoothPeripheral?, result: String?) {
        mOKModuleCallBack?.openDoorSuccess(result)
        blutoothhandler?.disconnectDevice(peripheral)
    }

    override fun onScanStopped() {
        mOKModuleCallBack?.scanResult("Scan Stop")
    }

}
