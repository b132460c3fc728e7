// Stand-in for the WireGuard device: wireguard-go's native library and the VPN interface run only on a
// phone. This Robolectric shadow replaces GoBackend's constructor, setState, getState and getStatistics
// (the real class stays): it keeps the tunnel's state and config, calls Tunnel.onStateChange as the real
// backend does, and reports one entry per [Peer] with the figures that the host side last set.
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(GoBackend::class)
class ShadowGoBackend {
    private var current: Tunnel? = null
    var config: Config? = null
        private set
    private var upAtMillis = 0L

    @Implementation
    fun __constructor__(context: Context) {
    }

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State = if (tunnel == current) Tunnel.State.UP else Tunnel.State.DOWN

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        // Unlike GoBackend, which refuses with a BackendException while VpnService consent is
        // missing, this brings the tunnel up with no consent check and no device behind it.
        if (state == Tunnel.State.UP) {
            requireNotNull(config) { "Trying to bring up a tunnel with no config" }
            current?.let { bringDown(it) }
            current = tunnel
            this.config = config
            upAtMillis = System.currentTimeMillis()
            tunnel.onStateChange(Tunnel.State.UP)
        } else if (tunnel == current) {
            bringDown(tunnel)
        }
        return getState(tunnel)
    }

    private fun bringDown(tunnel: Tunnel) {
        current = null
        config = null
        tunnel.onStateChange(Tunnel.State.DOWN)
    }

    @Implementation
    fun getStatistics(tunnel: Tunnel): Statistics {
        val stats = Statistics()
        if (tunnel == current) config?.peers?.forEach {
            // Every peer reports the same host-set figures, not counters read from a device.
            stats.add(it.publicKey, rxBytes, txBytes, handshakeEpochMillis ?: upAtMillis)
        }
        return stats
    }

    companion object {
        /** What every peer reports, as the host side last set it; a handshake of 0 is none yet. */
        @JvmStatic var rxBytes = 0L
        @JvmStatic var txBytes = 0L
        /** Null: a handshake when the tunnel came up. */
        @JvmStatic var handshakeEpochMillis: Long? = null

        @Resetter
        @JvmStatic
        fun reset() {
            rxBytes = 0L
            txBytes = 0L
            handshakeEpochMillis = null
        }
    }
}
