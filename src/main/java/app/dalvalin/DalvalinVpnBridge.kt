/*
 * Connects a Flutter app to one WireGuard tunnel run by GoBackend. Commands arrive on the method
 * channel and run on a main-thread coroutine scope, with the blocking backend calls moved to the
 * IO dispatcher. State changes come back as lower-case strings on the event stream. The nested
 * Engine object holds the process-wide backend and the tunnel, whose onStateChange fans out to
 * registered listeners, plus a 20 s watchdog that stops the tunnel when the session deadline
 * passes or handshakes go stale. Each bridge registers its listener when built and must be
 * disposed to unregister it, and permission answers reach it only if the host activity forwards
 * onActivityResult.
 */
package app.dalvalin

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Minimal WireGuard channel for Dalvalin.
 *
 * Contract:
 *   app.dalvalin/vpn       MethodChannel  commands
 *   app.dalvalin/vpn/state EventChannel   "connecting" or the tunnel state name in lower case
 */
class DalvalinVpnBridge(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * SupervisorJob keeps one failed command coroutine from cancelling the others, and the Main
     * dispatcher means every MethodChannel.Result is answered on the platform thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null until Dart subscribes and again after it cancels; emit silently drops states while it
     * is null.
     */
    private var events: EventChannel.EventSink? = null
    /**
     * Result of the permission prompt still on screen, answered later by onActivityResult or by a
     * newer request.
     */
    private var pendingPermission: MethodChannel.Result? = null

    /**
     * Building the bridge registers it at once, so commands can arrive as soon as the constructor
     * returns.
     */
    private val methods = MethodChannel(messenger, "app.dalvalin/vpn").also {
        it.setMethodCallHandler(this)
    }

    private val stateChannel = EventChannel(messenger, "app.dalvalin/vpn/state").also {
        it.setStreamHandler(this)
    }

    /**
     * Process-wide tunnel state: a single GoBackend, the tunnel, its listeners
     * and the session watchdog, shared by every bridge instance.
     */
    object Engine {
        /**
         * Volatile because the watchdog reads the backend from a worker thread, and backend()
         * relies on it for its double-checked lock.
         */
        @Volatile
        private var instance: GoBackend? = null
        @Volatile
        var state: Tunnel.State = Tunnel.State.DOWN
        /**
         * Copy-on-write so bridges can add or remove listeners while onStateChange iterates from a
         * backend thread.
         */
        val listeners: MutableSet<(Tunnel.State) -> Unit> = CopyOnWriteArraySet()

        private val handler = Handler(Looper.getMainLooper())
        /** Session expiry in elapsedRealtime time; 0 when there is none. */
        private var stopAtRealtime = 0L
        /** When the tunnel last came up, in elapsedRealtime time. */
        private var upSinceRealtime = 0L

        /**
         * Runs every 20 s while armed: stops the tunnel once the session has
         * expired or the peers have stopped handshaking.
         */
        private val watchdog = object : Runnable {
            override fun run() {
                // appContext is set only by arm, and a run that returns here or below without
                // reposting ends the loop until arm is called again.
                val ctx = appContext ?: return
                // When the tunnel is not UP nothing reposts the watchdog, so checks stop until the
                // next arm.
                if (state == Tunnel.State.UP) {
                    val now = SystemClock.elapsedRealtime()
                    // A stopAtRealtime of 0 means no expiry, so the range starts at 1. The session
                    // ends once the deadline is at or before now. For example, arming with 30_000
                    // ms at elapsed 100_000 gives 130_000, so a run at 140_000 stops the tunnel.
                    if (stopAtRealtime in 1..now) {
                        stopFromWatchdog(ctx, "Your session has ended", "Open Dalvalin to unlock another session.")
                        return
                    }
                    // Liveness (latest-handshake read) touches the backend, which can
                    // block or throw — run it off the main thread, and guard it: an
                    // exception here must not skip re-posting the watchdog.
                    Thread { checkLiveness(this, ctx) }.start()
                }
            }

            // Reposts the watchdog after every check, including one where the backend throws,
            // unless it decides the connection is lost.
            fun checkLiveness(watchdog: Runnable, ctx: Context) {
                try {
                    // Freshest handshake across all peers.
                    val stats = instance?.getStatistics(tunnel)
                    // Handshake times are wall-clock epoch millis, so they are compared with
                    // currentTimeMillis, while uptime uses elapsedRealtime. Peers without a
                    // handshake are skipped, and 0 means no peer has shaken hands.
                    val latest = stats?.peers()?.mapNotNull { stats.peer(it)?.latestHandshakeEpochMillis() }?.maxOrNull() ?: 0L
                    val up = SystemClock.elapsedRealtime() - upSinceRealtime
                    // Example: tunnel up for 120_000 ms and newest handshake 250_000 ms old gives
                    // lost, so the tunnel stops; a handshake 150_000 ms old keeps it running. With
                    // no handshake at all, lost turns true after 90 s.
                    val lost = when {
                        latest == 0L -> up > 90_000 // never shook hands by 1.5 min
                        else -> System.currentTimeMillis() - latest > MAX_PEER_HANDSHAKE_AGE_MS
                    }
                    // The 60 s grace period after markUp keeps a freshly started tunnel from being
                    // stopped before its first handshakes.
                    if (lost && up > 60_000) {
                        // Stop and notify on the main thread.
                        handler.post { showConnectionEnded(ctx) }
                        return
                    }
                } catch (_: Exception) {
                }
                handler.postDelayed(watchdog, WATCHDOG_INTERVAL_MS)
            }

            private fun showConnectionEnded(ctx: Context) {
                stopFromWatchdog(ctx, "Connection ended", "The trusted network is no longer reachable. Open Dalvalin to reconnect.")
            }
        }

        /**
         * Disarms first so no queued watchdog run fires. It then sets DOWN on a separate thread
         * because the backend call can block, and drops any error from it. The DOWN transition
         * reaches listeners through onStateChange.
         */
        fun stopFromWatchdog(ctx: Context, title: String, body: String) {
            disarm()
            Thread {
                try {
                    instance?.setState(tunnel, Tunnel.State.DOWN, null)
                } catch (_: Exception) {
                }
            }.start()
            notify(ctx, title, body)
        }

        /**
         * Application context saved by arm, so the watchdog never holds on to an activity.
         */
        private var appContext: Context? = null

        /** Posts a system notification that opens the app when tapped. */
        private fun notify(ctx: Context, title: String, body: String) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId = "dalvalin_default"
            // Notification channels exist only from API 26, and the channel is created only the
            // first time it is missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(channelId) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(channelId, "Dalvalin", NotificationManager.IMPORTANCE_HIGH),
                )
            }
            // Stop notifications always use id 2, so a later one replaces an earlier one.
            nm.cancel(1)
            // Null when the package has no launch activity, and then the notification has no tap
            // action.
            val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                ?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val pending = launch?.let {
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and
                // FLAG_IMMUTABLE is required from API 31.
                PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }
            val notification = NotificationCompat.Builder(ctx, channelId)
                .setSmallIcon(ctx.applicationInfo.icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()
            try {
                nm.notify(2, notification)
            } catch (_: SecurityException) {
                // POST_NOTIFICATIONS not granted.
            }
        }

        /**
         * A remainingMs of 0 or less clears the deadline, so only the liveness check can stop the
         * tunnel. For example, 600_000 at elapsed 1_000_000 sets 1_600_000. Removing callbacks
         * first keeps a single watchdog chain when updateRemaining calls this again.
         */
        fun arm(ctx: Context, remainingMs: Long) {
            appContext = ctx.applicationContext
            stopAtRealtime = if (remainingMs > 0) SystemClock.elapsedRealtime() + remainingMs else 0L
            handler.removeCallbacks(watchdog)
            handler.postDelayed(watchdog, WATCHDOG_INTERVAL_MS)
        }

        /**
         * Removing callbacks drops only queued runs; a liveness check already on its worker thread
         * can still repost itself.
         */
        fun disarm() {
            stopAtRealtime = 0L
            handler.removeCallbacks(watchdog)
        }

        fun markUp() {
            upSinceRealtime = SystemClock.elapsedRealtime()
        }

        /**
         * Updates state before notifying listeners, so a later onListen reads the new value. Going
         * DOWN for any reason also disarms the watchdog.
         */
        val tunnel: Tunnel = object : Tunnel {
            override fun getName(): String = TUNNEL_NAME
            override fun onStateChange(newState: Tunnel.State) {
                state = newState
                if (newState == Tunnel.State.UP) markUp()
                if (newState == Tunnel.State.DOWN) disarm()
                listeners.toList().forEach { it(newState) }
            }
        }

        /**
         * Builds one GoBackend from the application context on first use; later calls return it
         * without taking the lock.
         */
        fun backend(activity: Activity): GoBackend =
            instance ?: synchronized(this) {
                instance ?: GoBackend(activity.applicationContext).also { instance = it }
            }
    }

    /**
     * Getters, so every access goes through Engine and all bridges share the same backend and
     * tunnel.
     */
    private val backend: GoBackend get() = Engine.backend(activity)
    private val tunnel: Tunnel get() = Engine.tunnel

    /** Forwards tunnel state changes to the event stream. */
    private val stateListener: (Tunnel.State) -> Unit = { state ->
        emit(state.name.lowercase())
    }

    /**
     * Added here and removed only in dispose; until then Engine keeps this bridge reachable.
     */
    init {
        Engine.listeners.add(stateListener)
    }

    /**
     * Returns false for other request codes so the host can handle them. The Dart result is true
     * only for RESULT_OK.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        if (requestCode != VPN_PERMISSION_REQUEST) return false
        pendingPermission?.success(resultCode == Activity.RESULT_OK)
        pendingPermission = null
        return true
    }

    /**
     * emit posts to the main looper, so this first state arrives after onListen returns.
     */
    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
        events = sink
        // Publish the current state immediately.
        emit(Engine.state.name.lowercase())
    }

    override fun onCancel(arguments: Any?) {
        events = null
    }

    /**
     * A missing config becomes an empty string and a missing remaining_ms becomes 0, meaning no
     * deadline. Number is read because Dart ints may arrive as Integer or Long.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "requestPermission" -> requestPermission(result)
            "isPermissionGranted" -> result.success(VpnService.prepare(activity) == null)
            "generateKeyPair" -> {
                val keyPair = KeyPair()
                result.success(
                    mapOf(
                        "private_key" to keyPair.privateKey.toBase64(),
                        "public_key" to keyPair.publicKey.toBase64(),
                    ),
                )
            }
            "connect" -> connect(call.argument<String>("config") ?: "", call.argument<Number>("remaining_ms")?.toLong() ?: 0L, result)
            "disconnect" -> disconnect(result)
            "updateRemaining" -> {
                // Moves the deadline without touching the tunnel. If the tunnel is not UP, the
                // first watchdog run just returns and the loop ends.
                Engine.arm(activity, call.argument<Number>("remaining_ms")?.toLong() ?: 0L)
                result.success(true)
            }
            "status" -> status(result)
            else -> result.notImplemented()
        }
    }

    private fun requestPermission(result: MethodChannel.Result) {
        // Null means permission is already granted; otherwise it is the system consent intent.
        val intent = VpnService.prepare(activity)
        if (intent == null) {
            result.success(true)
            return
        }
        // A new request supersedes any still-unanswered one.
        pendingPermission?.success(false)
        pendingPermission = result
        @Suppress("DEPRECATION")
        activity.startActivityForResult(intent, VPN_PERMISSION_REQUEST)
    }

    private fun connect(wgQuick: String, remainingMillis: Long, result: MethodChannel.Result) {
        // Refuses instead of prompting, so callers must run requestPermission first.
        if (VpnService.prepare(activity) != null) {
            result.error("permission_denied", "VPN permission has not been granted", null)
            return
        }
        emit("connecting")
        scope.launch {
            try {
                // Exclude this app itself from the tunnel.
                val patched = wgQuick.replaceFirst(
                    "[Interface]",
                    "[Interface]\nExcludedApplications = ${activity.packageName}",
                )
                val config = Config.parse(ByteArrayInputStream(patched.toByteArray()))
                withContext(Dispatchers.IO) { backend.setState(tunnel, Tunnel.State.UP, config) }
                // Set here as well as in onStateChange, so the grace period is counted from now
                // before arm starts the watchdog.
                Engine.markUp()
                Engine.arm(activity, remainingMillis)
                result.success(true)
            } catch (e: Exception) {
                // Publishes down so the Dart side does not stay at connecting after a failure.
                emit("down")
                result.error("connect_failed", e.message ?: e.javaClass.simpleName, null)
            }
        }
    }

    private fun disconnect(result: MethodChannel.Result) {
        scope.launch {
            try {
                // Disarming before teardown keeps a watchdog run from firing while the tunnel goes
                // down.
                Engine.disarm()
                withContext(Dispatchers.IO) { backend.setState(tunnel, Tunnel.State.DOWN, null) }
                result.success(true)
            } catch (e: Exception) {
                result.error("disconnect_failed", e.message, null)
            }
        }
    }

    private fun status(result: MethodChannel.Result) {
        scope.launch {
            try {
                val map: Map<String, Any?> = withContext(Dispatchers.IO) {
                    // Any state other than UP is reported as down, without statistics.
                    if (backend.getState(tunnel) != Tunnel.State.UP) return@withContext mapOf("state" to "down")
                    val stats = backend.getStatistics(tunnel)
                    val lastHandshakeMs = stats.peers()
                        .mapNotNull { stats.peer(it)?.latestHandshakeEpochMillis() }
                        .maxOrNull() ?: 0L
                    mapOf(
                        "state" to "up",
                        "rx_bytes" to stats.totalRx(),
                        "tx_bytes" to stats.totalTx(),
                        "last_handshake_ms" to lastHandshakeMs,
                    )
                }
                result.success(map)
            } catch (e: Exception) {
                // Failures are returned as success with state unknown, so the Dart side never
                // receives a platform error from status.
                result.success(mapOf("state" to "unknown", "error" to (e.message ?: "")))
            }
        }
    }

    /**
     * Listeners may fire on backend threads, and the event sink is used only on the main looper.
     */
    private fun emit(state: String) {
        main.post { events?.success(state) }
    }

    /**
     * Leaves the tunnel and watchdog running, since they belong to Engine. Cancelling the scope
     * abandons any command still waiting on the backend, and its result is never sent.
     */
    fun dispose() {
        Engine.listeners.remove(stateListener)
        methods.setMethodCallHandler(null)
        stateChannel.setStreamHandler(null)
        scope.cancel()
    }

    companion object {
        /**
         * Matched in onActivityResult to pick out the VPN consent answer.
         */
        private const val VPN_PERMISSION_REQUEST = 31249
        private const val TUNNEL_NAME = "dalvalin"

        /** How often the liveness watchdog inspects the handshake. */
        private const val WATCHDOG_INTERVAL_MS = 20_000L

        /** Max age of the newest peer handshake before the tunnel is deemed gone. */
        private const val MAX_PEER_HANDSHAKE_AGE_MS = 200_000L
    }
}
