/*
 * Plays the Flutter side in-process: it reaches the bridge's handlers directly through the
 * messenger's maps and drives Robolectric's main looper by hand. Calls, listens and dialog answers
 * all end with settle, so work posted back to the main thread has run before the caller looks at
 * events or answers.
 */
package app.dalvalin

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.wireguard.android.backend.ShadowGoBackend
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/**
 * The Dart side's part, for the example and the tests: launches MainActivity under Robolectric, calls
 * `app.dalvalin/vpn`, listens on `app.dalvalin/vpn/state`, answers the consent dialog and lets time pass.
 */
class DartSide {
    /**
     * setup() takes the activity through create, start and resume, so the engine exists and
     * MainActivity has registered the bridge's handlers.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    /**
     * Read anew each time; after the activity is destroyed the engine is null and this throws.
     */
    private val messenger get() = activity.flutterEngine!!.dartExecutor
    val events = mutableListOf<String>()
    /**
     * Notifications already returned; add gives false for them, which keeps them out of later
     * calls to notifications.
     */
    private val seen = mutableSetOf<Notification>()
    val notificationManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

    fun listen(onEvent: (String) -> Unit = {}) {
        // getValue throws if no stream handler is registered under STATE, as after close; each
        // event is kept as text.
        messenger.streamHandlers.getValue(STATE).onListen(null) { events += "$it"; onEvent("$it") }
        settle()
    }

    fun cancel() = messenger.streamHandlers.getValue(STATE).onCancel(null)

    /**
     * Calls [method] and lets the phone run for up to a second for its answer: the result, or the text
     * "error <code>: <message>" or "not implemented". [later] gets the answer whenever it comes.
     */
    fun call(method: String, args: Map<String, Any?>? = null, later: (Any?) -> Unit = {}): Any? {
        var answer: Any? = null
        var answered = false
        // An answer that comes after the one-second wait still reaches later, though call has
        // already returned null.
        val reply = { it: Any? -> answer = it; answered = true; later(it) }
        messenger.methodHandlers.getValue(METHODS).onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) = reply(result)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = reply("error $errorCode: $errorMessage")
            override fun notImplemented() = reply("not implemented")
        })
        val until = System.currentTimeMillis() + 1000
        while (!answered && System.currentTimeMillis() < until) settle()
        return answer
    }

    /** Answers the open VPN consent dialog as the user would; ok also gives the consent. */
    fun dialog(ok: Boolean) {
        // Drains every activity started for a result and keeps the last, the most recent dialog;
        // the others are dropped.
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }.lastOrNull()
        checkNotNull(request) { "no consent dialog is open" }
        // Consent is recorded before the result arrives, so any check the bridge makes on OK sees
        // it.
        if (ok) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        settle()
    }

    /** Lets [ms] pass on the phone's clock and main looper, in steps that let the watchdog's thread finish. */
    fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            // Example: 2500 ms runs as 1000, 1000 and 500, each step followed by settle.
            val step = minOf(left, 1000L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
            settle()
        }
    }

    /** What the device reports for every peer from now on; a negative age: no handshake yet. */
    fun peers(rxBytes: Long, txBytes: Long, handshakeAgeMs: Long) {
        ShadowGoBackend.rxBytes = rxBytes
        ShadowGoBackend.txBytes = txBytes
        // Sets a fixed epoch, so the handshake grows older as time passes instead of following the
        // tunnel's start; any negative age stores 0.
        ShadowGoBackend.handshakeEpochMillis = if (handshakeAgeMs < 0) 0L else System.currentTimeMillis() - handshakeAgeMs
    }

    /** The notifications posted since the last look, as "title | text". */
    fun notifications(): List<String> = notificationManager.allNotifications.filter { seen.add(it) }.map {
        "${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
    }

    /** Runs what the main looper holds, giving other threads time to post back to it. */
    fun settle() = repeat(3) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }

    /** Takes the tunnel down, as the process-wide engine outlives each test, and closes the activity. */
    fun close() {
        // A test that already closed the activity makes the later call from @After return here.
        if (activity.isDestroyed) return
        // Disconnects first, while the handlers are still registered.
        call("disconnect")
        controller.pause().stop().destroy()
    }

    companion object {
        const val METHODS = "app.dalvalin/vpn"
        const val STATE = "app.dalvalin/vpn/state"
    }
}
