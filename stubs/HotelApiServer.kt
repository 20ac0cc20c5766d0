// Stand-in for the hotel's guest API, a server that can't be had here. It serves the module's two
// WebService calls on 127.0.0.1 for the guests of a JSON file (token -> main module and additional
// modules), and issues each room's key from the token and the room id.
package stubs

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.miviza.okmodule.data.model.GuestAdditionModule.AdditionalModuleResponse
import com.miviza.okmodule.data.model.GuestAdditionModule.ModuleKey
import com.miviza.okmodule.data.model.GuestMobileKeys.GuestMobileKeys
import com.miviza.okmodule.data.model.GuestMobileKeys.GuestMobileKeysResponse
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

class HotelApiServer(guestsFile: File) {
    val guests: Map<String, GuestMobileKeys> =
        Gson().fromJson(guestsFile.readText(), object : TypeToken<Map<String, GuestMobileKeys>>() {}.type)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}$PATH"

    init {
        server.createContext(PATH) { exchange ->
            val token = exchange.requestHeaders.getFirst("Authorization")
            val guest = guests[token]
            val path = exchange.requestURI.path.removePrefix(PATH)
            val roomId = Regex("modules/(\\d+)/key").matchEntire(path)?.groupValues?.get(1)?.toInt()
            val (code, body) = when {
                guest == null -> 401 to mapOf("message" to "Invalid token")
                path == "mobile-keys" -> 200 to GuestMobileKeysResponse(guest)
                rooms(guest).any { it?.id == roomId } -> 200 to AdditionalModuleResponse(ModuleKey(keyFor(token, roomId)))
                else -> 403 to mapOf("message" to "Room $roomId is not this guest's")
            }
            val bytes = Gson().toJson(body).toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun rooms(guest: GuestMobileKeys?) = listOf(guest?.module) + guest?.additionalModules.orEmpty()

    fun keyFor(token: String?, roomId: Int?): String =
        MessageDigest.getInstance("SHA-256").digest("$token:$roomId".toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)

    fun stop() = server.stop(0)

    companion object {
        const val PATH = "/api/sdk/guest/v2/"
    }
}
