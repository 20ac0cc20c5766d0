/*
 * Keeps the module's settings in one private preferences file and builds the Retrofit client from
 * the stored "base_url". The order of calls matters: saveValue for "base_url" must come before
 * getRetrofit, because the client reads the URL once, when it is built. Error bodies from that
 * client are read back into a plain message for the guest.
 */
package com.miviza.okcsdk.utility

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Utilities {
    private const val PREFERENCES = "ok_module"

    fun saveValue(key: String, value: String?, context: Context) {
        // apply writes to disk in the background, but a getValue right after it already sees the
        // new value in memory.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    fun getValue(key: String, defaultValue: String, context: Context): String? =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, defaultValue)

    // Callbacks are posted to the main looper, as on Android.
    fun getRetrofit(context: Context): Retrofit {
        val mainHandler = Handler(Looper.getMainLooper())
        return Retrofit.Builder()
            .baseUrl(getValue("base_url", "", context)!!)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { mainHandler.post(it) }
            .build()
    }

    // Reads the "message" of an error body such as {"message": "Invalid token"}.
    fun handleApiError(errorBody: ResponseBody?, context: Context): String? =
        Gson().fromJson(errorBody?.string(), JsonObject::class.java)?.get("message")?.asString
}
