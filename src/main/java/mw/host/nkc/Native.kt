package mw.host.nkc

import android.net.VpnService

/**
 * JNI binding of the native core libnkc: the tunnel engine and the controller client.
 * Every call that answers does so with a JSON object as text.
 */
object Native {
    init { System.loadLibrary("nkc") }

    @JvmStatic external fun nativeInit(dataDir: String)
    @JvmStatic external fun nativeStatus(): String
    @JvmStatic external fun nativeProbeFingerprint(server: String): String
    @JvmStatic external fun nativeLogin(server: String, username: String, password: String, totp: String,
                                        fingerprint: String, model: String, trustNew: Boolean): String
    @JvmStatic external fun nativeExits(): String
    @JvmStatic external fun nativeLogout(): String
    @JvmStatic external fun nativeMapsList(): String
    @JvmStatic external fun nativeMapAdd(target: String, mesh: String, hours: Int, note: String, lanPrefixes: String): String
    @JvmStatic external fun nativeMapDel(id: Int): String
    @JvmStatic external fun nativeSetVpnService(service: VpnService): String
    @JvmStatic external fun nativeClearVpnService(token: Long)
    @JvmStatic external fun nativeSetLanPrefixes(prefixes: String)
    @JvmStatic external fun nativeConnectParams(memberId: Int): String
    @JvmStatic external fun nativeRunTunnel(fd: Int, configPath: String): String
    @JvmStatic external fun nativeStop()
    @JvmStatic external fun nativeNotifyDisconnect()
    @JvmStatic external fun nativeNetworkChanged()
}
