package com.miviza.okmodule.callback

// Implemented by the guest app to hear what the module did.
interface OKModuleCallBack {
    fun initializationSuccess()
    /**
     * In the tests, the main module's room comes first: [Room 101, Room 102, Spa].
     */
    fun fetchKeySuccess(rooms: ArrayList<String?>?)
    fun fetchKeyFailure(message: String?)
    fun scanResult(result: String?)
    fun openDoorSuccess(result: String?)
    fun openDoorFailure(result: String?)
}
