// The module's example: plays a hotel guest's app under Robolectric, against the stand-in hotel API
// server and door lock from stubs/. Run it as the README says.
package example

import android.os.Looper
import com.miviza.okcsdk.utility.Utilities
import com.miviza.okmodule.callback.OKModuleCallBack
import com.miviza.okmodule.ok_manager.OKModuleManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DoorLock
import stubs.HotelApiServer
import java.io.File
import java.time.Duration

// The guest app's part: prints and keeps each callback that it hears.
class GuestApp : OKModuleCallBack {
    val events = ArrayList<String>()
    var rooms: List<String?>? = null

    private fun hear(event: String) {
        println(event)
        events.add(event)
    }

    override fun initializationSuccess() = hear("initializationSuccess")
    override fun fetchKeySuccess(rooms: ArrayList<String?>?) {
        this.rooms = rooms
        hear("fetchKeySuccess $rooms")
    }
    override fun fetchKeyFailure(message: String?) = hear("fetchKeyFailure $message")
    override fun scanResult(result: String?) = hear("scanResult $result")
    override fun openDoorSuccess(result: String?) = hear("openDoorSuccess $result")
    override fun openDoorFailure(result: String?) = hear("openDoorFailure $result")

    // Runs the main looper, its clock going faster than the real one, until an event starts with
    // one of the prefixes.
    fun await(vararg prefixes: String) {
        // Only events heard after this call end the wait, so a result left over from an earlier
        // step can't satisfy it.
        val start = events.size
        // That is at most 2000 rounds of 100 ms of looper time (200 s), enough to pass the 10 s
        // scan window. If nothing matches, it returns without failing.
        repeat(2000) {
            if (events.drop(start).any { e -> prefixes.any { e.startsWith(it) } }) return
            // Advances the main looper's clock, so postDelayed work such as the scan window runs.
            // Retrofit's callbacks are delivered only here too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Gives the real threads, such as the HTTP calls, wall time to answer between rounds.
            Thread.sleep(5)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class OpenDoorExample {
    @Test
    fun run() {
        val server = HotelApiServer(File(System.getProperty("guests", "stubs/guests.json")))
        val token = System.getProperty("token", "guest-token-1")
        val application = RuntimeEnvironment.getApplication()
        val guest = GuestApp()
        val manager = OKModuleManager.getInstance(application)
        manager.registerOKModuleCallback(guest)
        manager.OKInit(false)
        // This has to come after OKInit, which stores its own base_url; the other way round,
        // OKInit's URL would win.
        Utilities.saveValue("base_url", server.baseUrl, application)
        manager.fetchKeys(token)
        guest.await("fetchKey")
        // This is null when the fetch failed or returned no rooms, and then nothing is opened.
        val room = System.getProperty("room") ?: guest.rooms?.firstOrNull()
        // Setting lockRoom apart from room puts the lock on another room, so the scan ends in
        // "Device not found".
        val lockRoom = System.getProperty("lockRoom") ?: room
        val lock = server.rooms(server.guests[token]).firstOrNull { it?.room == lockRoom }?.id?.let { DoorLock(it) }
        if (room != null) {
            println("in range: ${lock?.name}; opening $room")
            manager.scanDevices(room)
            // A lock that isn't found never reaches openDoor, so that outcome ends the wait too.
            guest.await("openDoor", "scanResult Device not found")
            println("the lock received: ${lock?.receivedKeys}")
        }
        server.stop()
    }
}
