/*
 * Holds a guest's main module and additional modules; every field may be null.
 */
package com.miviza.okmodule.data.model.GuestMobileKeys

data class GuestMobileKeysResponse(val data: GuestMobileKeys?)

data class GuestMobileKeys(val module: Module?, val additionalModules: List<Module?>?)

data class Module(val id: Int?, val room: String?)
