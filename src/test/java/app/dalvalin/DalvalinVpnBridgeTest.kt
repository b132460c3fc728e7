/*
 * Drives MainActivity and its VPN bridge as Flutter would, through DartSide, with ShadowGoBackend
 * in place of the WireGuard device. Each test checks a channel answer, the state events, the
 * shadow device's config, or the notifications posted as simulated time passes. Every test ends
 * with DartSide.close.
 */
package app.dalvalin

import com.wireguard.android.backend.ShadowGoBackend
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class DalvalinVpnBridgeTest {
    private val dart = DartSide()
    /**
     * Re-read on every use: the shadow of the backend that the bridge's process-wide Engine
     * returns for this activity.
     */
    private val device get() = Shadow.extract<ShadowGoBackend>(DalvalinVpnBridge.Engine.backend(dart.activity))

    @After
    fun close() = dart.close()

    /**
     * Clearing the prepare result makes VpnService.prepare return null, which counts as consent
     * already given.
     */
    private fun connect(remainingMs: Long? = null): Any? {
        ShadowVpnService.setPrepareResult(null)
        return dart.call("connect", mapOf("config" to CONFIG, "remaining_ms" to remainingMs))
    }

    @Test
    fun consentIsAskedForOnceAndAnsweredThroughTheActivity() {
        assertEquals(false, dart.call("isPermissionGranted"))
        val answers = mutableListOf<String>()
        // Only one request stays open: by the time the second call returns, the first has been
        // answered false, so the refused dialog answers the second.
        dart.call("requestPermission") { answers += "first $it" }
        dart.call("requestPermission") { answers += "second $it" }
        assertEquals(listOf("first false"), answers)
        dart.dialog(ok = false)
        dart.call("requestPermission") { answers += "third $it" }
        dart.dialog(ok = true)
        assertEquals(listOf("first false", "second false", "third true"), answers)
        assertEquals(true, dart.call("isPermissionGranted"))
        // Once consent is held, the request answers true at once, with no dialog.
        assertEquals(true, dart.call("requestPermission"))
    }

    @Test
    fun keyPairsAreNewAndTheirPublicKeyBelongsToThePrivateOne() {
        val pair = dart.call("generateKeyPair") as Map<*, *>
        assertNotEquals(pair, dart.call("generateKeyPair"))
        // Rebuilding the pair from its private key must give the reported public key.
        assertEquals(KeyPair(Key.fromBase64(pair["private_key"] as String)).publicKey.toBase64(), pair["public_key"])
    }

    @Test
    fun stateEventsRunFromListenUntilCancel() {
        dart.listen()
        // Listening sends the current state at once; after cancel, connecting sends nothing.
        assertEquals(listOf("down"), dart.events)
        dart.cancel()
        connect()
        assertEquals(listOf("down"), dart.events)
    }

    @Test
    fun closingTheActivityDetachesTheBridge() {
        // Engine.listeners is shared by every bridge in the process, so the test compares counts
        // rather than expecting zero.
        val listeners = DalvalinVpnBridge.Engine.listeners.size
        val messenger = dart.activity.flutterEngine!!.dartExecutor
        dart.close()
        assertEquals(listeners - 1, DalvalinVpnBridge.Engine.listeners.size)
        assertTrue(messenger.methodHandlers.isEmpty() && messenger.streamHandlers.isEmpty())
    }

    @Test
    fun unknownCommandIsNotImplemented() {
        assertEquals("not implemented", dart.call("reboot"))
    }

    @Test
    fun connectBringsTheTunnelUpWithThisAppExcluded() {
        dart.listen()
        assertEquals(true, connect())
        // The listener first gets the current state, then connect reports connecting and up before
        // it answers true.
        assertEquals(listOf("down", "connecting", "up"), dart.events)
        // The app's own package is excluded, so its own traffic goes around the tunnel.
        assertEquals(setOf("app.dalvalin"), device.config!!.`interface`.excludedApplications)
    }

    @Test
    fun connectRefusesWithoutConsentOrWithABrokenConfig() {
        dart.listen()
        // The prepare result has not been cleared yet in this test, so consent is missing and
        // connect refuses before any state event; the broken key fails only after connecting is
        // sent, and the state goes back to down.
        assertEquals("error permission_denied: VPN permission has not been granted", dart.call("connect", mapOf("config" to CONFIG)))
        ShadowVpnService.setPrepareResult(null)
        assertTrue("${dart.call("connect", mapOf("config" to "[Interface]\nPrivateKey = nonsense"))}".startsWith("error connect_failed: "))
        assertEquals(listOf("down", "connecting", "down"), dart.events)
    }

    @Test
    fun disconnectBringsTheTunnelDownAndNothingEndsItAgain() {
        // Both the 30 s session limit and the 250 s old handshake would end the tunnel within 100
        // s; after disconnect neither does, and no notification is posted.
        connect(remainingMs = 30_000)
        dart.listen()
        dart.peers(0, 0, 250_000)
        assertEquals(true, dart.call("disconnect"))
        dart.pass(100_000)
        assertEquals(listOf("up", "down"), dart.events)
        assertTrue(dart.notifications().isEmpty())
    }

    @Test
    fun statusReportsTheDeviceFigures() {
        connect()
        // CONFIG has two peers, so status sums the shadow's figures: 2 × 1500 = 3000 received and
        // 2 × 700 = 1400 sent; the handshake time must lie within a second of now minus 5 s.
        dart.peers(1500, 700, 5000)
        val status = dart.call("status") as Map<*, *>
        assertEquals(listOf("up", 3000L, 1400L), listOf(status["state"], status["rx_bytes"], status["tx_bytes"]))
        assertEquals(System.currentTimeMillis() - 5000.0, (status["last_handshake_ms"] as Long).toDouble(), 1000.0)
        dart.call("disconnect")
        // Once down, status carries only the state.
        assertEquals(mapOf("state" to "down"), dart.call("status"))
    }

    @Test
    fun sessionEndsWhenItsTimeRunsOut() {
        connect(remainingMs = 30_000)
        dart.listen()
        dart.pass(50_000)
        assertEquals(listOf("up", "down"), dart.events)
        assertEquals(listOf(SESSION_ENDED), dart.notifications())
        // Tapping the notification must open MainActivity.
        val tap = shadowOf(dart.notificationManager.allNotifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
    }

    @Test
    fun updateRemainingMovesOrClearsTheExpiry() {
        connect(remainingMs = 30_000)
        // At 50 s the new 60 s limit has not run out; 0 clears the limit, so 120 s more pass
        // quietly; 10 s sets a fresh limit that ends the session within 30 s.
        dart.call("updateRemaining", mapOf("remaining_ms" to 60_000))
        dart.pass(50_000)
        assertTrue(dart.notifications().isEmpty())
        dart.call("updateRemaining", mapOf("remaining_ms" to 0))
        dart.pass(120_000)
        assertTrue(dart.notifications().isEmpty())
        dart.call("updateRemaining", mapOf("remaining_ms" to 10_000))
        dart.pass(30_000)
        assertEquals(listOf(SESSION_ENDED), dart.notifications())
    }

    @Test
    fun staleHandshakeEndsTheConnectionOnlyAfterTheFirstMinute() {
        connect()
        dart.listen()
        // The handshake is already 250 s old, yet nothing ends by 50 s; by 90 s the connection has
        // been ended.
        dart.peers(0, 0, 250_000)
        dart.pass(50_000)
        assertTrue(dart.notifications().isEmpty())
        dart.pass(40_000)
        assertEquals(listOf("up", "down"), dart.events)
        assertEquals(listOf(CONNECTION_ENDED), dart.notifications())
    }

    @Test
    fun noFirstHandshakeEndsTheConnectionAfterNinetySeconds() {
        // An age of -1 reports a handshake time of 0, meaning none yet; the connection survives 90
        // s and is ended by 110 s.
        dart.peers(0, 0, -1)
        connect()
        dart.pass(90_000)
        assertTrue(dart.notifications().isEmpty())
        dart.pass(20_000)
        assertEquals(listOf(CONNECTION_ENDED), dart.notifications())
    }

    companion object {
        /**
         * Two peers, so status adds up the shadow's per-peer figures for both.
         */
        const val CONFIG = "[Interface]\nPrivateKey = gBApBCygmLctPVizNTN9/wkVlyXk6r21E/jSzhvYs1Y=\n" +
            "[Peer]\nPublicKey = wWaUTDpIv/GyzEwzDroMUlRPFmyt52w32FGYhZrpwgg=\nAllowedIPs = 0.0.0.0/0\n" +
            "[Peer]\nPublicKey = 9I7ut8Pkurt+o3NHD4cD0KnRznJBBlsizPhqNYXvQHM=\nAllowedIPs = 10.9.0.0/16\n"
        /**
         * Title and text joined by " | ", as DartSide.notifications formats them.
         */
        const val SESSION_ENDED = "Your session has ended | Open Dalvalin to unlock another session."
        const val CONNECTION_ENDED = "Connection ended | The trusted network is no longer reachable. Open Dalvalin to reconnect."
    }
}
