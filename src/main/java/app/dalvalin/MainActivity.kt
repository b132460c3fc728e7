/*
 * Gives the VPN bridge the same lifetime as the activity's Flutter engine and offers it every
 * activity result first.
 */
package app.dalvalin

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** The start: joins the VPN bridge to the Flutter engine's messenger for as long as the engine lives. */
class MainActivity : FlutterActivity() {
    private var bridge: DalvalinVpnBridge? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        bridge = DalvalinVpnBridge(this, flutterEngine.dartExecutor.binaryMessenger)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // True means the bridge took the result; false, or null when no bridge is attached, hands
        // it to the platform.
        if (bridge?.onActivityResult(requestCode, resultCode) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        bridge?.dispose()
        // Cleared so that a later result cannot reach a disposed bridge.
        bridge = null
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
