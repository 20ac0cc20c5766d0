/*
 * Runs the module from start to end under Robolectric, against a local HotelApiServer and DoorLock
 * objects. Init stores a base URL, fetchKeys lists the rooms, and scanDevices goes on to scan,
 * connect, fetch the room key and write it. Each test first clears both singletons, then points
 * "base_url" at the local server after OKInit, since OKInit stores its own URL. Events are read
 * from GuestApp, whose await advances the main looper until the expected callback arrives.
 */
package com.miviza.okmodule.ok_manager

import android.app.Application
import com.miviza.okcsdk.utility.Utilities
import com.miviza.okmodule.helper.BluetoothHandler
import example.GuestApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DoorLock
import stubs.HotelApiServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OKModuleManagerTest {
    private lateinit var application: Application
    private lateinit var server: HotelApiServer
    private lateinit var manager: OKModuleManager
    private val guest = GuestApp()
    private val token = "guest-token-1"

    @Before
    fun setUp() {
        // Robolectric keeps static fields between tests: the singletons start anew.
        for (type in listOf(OKModuleManager::class.java, BluetoothHandler::class.java))
            type.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        application = RuntimeEnvironment.getApplication()
        server = HotelApiServer(File("stubs/guests.json"))
        manager = OKModuleManager.getInstance(application)
        manager.registerOKModuleCallback(guest)
        manager.OKInit(false)
        Utilities.saveValue("base_url", server.baseUrl, application)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Waits for either fetchKeySuccess or fetchKeyFailure, so failing tokens return too.
     */
    private fun fetch(token: String = this.token) = manager.fetchKeys(token).also { guest.await("fetchKey") }

    private fun open(room: String): List<String> {
        // Only the events heard after this index belong to this attempt.
        val start = guest.events.size
        manager.scanDevices(room)
        guest.await("openDoor", "scanResult Device not found")
        return guest.events.drop(start)
    }

    @Test
    fun initStoresTheLiveOrDevBaseUrl() {
        manager.OKInit(true)
        assertEquals("https://api.hotelsdk.example/api/sdk/guest/v2/", Utilities.getValue("base_url", "", application))
        manager.OKInit(false)
        assertEquals("https://api-dev.hotelsdk.example/api/sdk/guest/v2/", Utilities.getValue("base_url", "", application))
        // Three events: one from setUp's OKInit and two from the calls above.
        assertEquals(List(3) { "initializationSuccess" }, guest.events)
    }

    @Test
    fun fetchKeysGivesTheRoomsMainModuleFirst() {
        fetch()
        // The main module's room comes first, then the additional modules in the order the server
        // lists them.
        assertEquals("fetchKeySuccess [Room 101, Room 102, Spa]", guest.events.last())
    }

    @Test
    fun fetchKeysReportsTheServersMessageOrAnUnreachableServer() {
        fetch("stolen-token")
        assertEquals("fetchKeyFailure Invalid token", guest.events.last())
        server.stop()
        fetch()
        // With the server stopped, no HTTP response comes back, and the guest hears the module's
        // fixed message instead of a server message.
        assertEquals("fetchKeyFailure Internel server error", guest.events.last())
    }

    @Test
    fun opensTheDoorWithTheServersKeyThenAgainThroughTheCachedLock() {
        val lock = DoorLock(4097)
        fetch()
        // The first open scans, so "Scan Stop" comes before success; the second open goes straight
        // to the door with no scan event.
        assertEquals(listOf("scanResult Scan Stop", "openDoorSuccess Door Opened"), open("Room 102"))
        assertEquals(listOf("openDoorSuccess Door Opened"), open("Room 102"))
        val key = server.keyFor(token, 4097)
        // Each of the two connections received the same key, which the server derives from the
        // token and room id 4097.
        assertEquals(listOf(key, key), lock.receivedKeys)
    }

    @Test
    fun aLockOutOfRangeIsNotFoundOnceTheWindowPasses() {
        // This lock advertises a name that Spa's filter does not match, so nothing is found. Each
        // await step idles the looper for 100 ms, so the SCAN_PERIOD window passes after about 100
        // steps.
        DoorLock(255)
        fetch()
        assertEquals(listOf("scanResult Scan Stop", "scanResult Device not found"), open("Spa"))
    }

    @Test
    fun failuresOfTheConnectionTheLockAndTheServerReachTheGuest() {
        val lock = DoorLock(268435471)
        fetch()
        lock.refuseConnection = true
        // The refused connection never reached STATE_CONNECTED, so it ends in the connecting
        // failure.
        assertEquals("openDoorFailure Device connecting failed", open("Spa").last())
        lock.refuseConnection = false
        lock.refuseWrite = true
        // The connection succeeds but the write status is not success, so onCharacteristicWrite
        // reports the failure.
        assertEquals("openDoorFailure Door Open Failed", open("Spa").last())
        // A room the guest doesn't hold is looked up as id 0, and the server refuses its key.
        val lobby = DoorLock(0)
        assertEquals("openDoorFailure Room 0 is not this guest's", open("Lobby").last())
        server.stop()
        assertEquals("openDoorFailure Internel server error", open("Spa").last())
        // Every connection the failures left behind has been closed.
        assertTrue((lobby.connections + lock.connections.last()).all { shadowOf(it).isClosed })
    }
}
