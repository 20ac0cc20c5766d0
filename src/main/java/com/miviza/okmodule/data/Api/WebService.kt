/*
 * Declares the module's two HTTP calls, both made relative to the stored base URL: fetching the
 * guest's modules, and fetching one module's key by its numeric id.
 */
package com.miviza.okmodule.data.Api

import com.miviza.okmodule.data.model.GuestAdditionModule.AdditionalModuleResponse
import com.miviza.okmodule.data.model.GuestMobileKeys.GuestMobileKeysResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface WebService {
    @GET("mobile-keys")
    fun fetchKeys(@Header("Authorization") token: String): Call<GuestMobileKeysResponse>

    @GET("modules/{id}/key")
    fun sendKeyForOpenDoor(@Header("Authorization") token: String, @Path("id") roomId: Int): Call<AdditionalModuleResponse>
}
