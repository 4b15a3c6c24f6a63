/*
 * Registers a ConnectivityManager callback for networks with the INTERNET and NOT_VPN
 * capabilities. It feeds their arrivals, capability changes and losses into a fresh
 * NetSwitchTracker and turns the tracker's trigger results into a debounced onSwitch call.
 * Triggers post a Runnable on a main-looper Handler, and when it fires it starts a new thread, so
 * onSwitch never runs on the main thread. register first tears down any previous callback and
 * pending kick, so calling it again replaces rather than stacks listeners.
 */
package mw.host.nkc

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.concurrent.thread

/**
 * 监听底层网络切换, 首选真变时在后台线程调用 [onSwitch]。
 *
 * 用 registerNetworkCallback + NET_CAPABILITY_INTERNET / NET_CAPABILITY_NOT_VPN 过滤,
 * 由 NetSwitchTracker 判定首选是否真变。
 *
 * 防抖 + 起始就绪: 注册后 [ARM_DELAY_MS] 内只同步首选不触发; 触发经 [DEBOUNCE_MS] 防抖合并。
 */
class NetSwitchWatcher(private val ctx: Context, private val onSwitch: () -> Unit) {
    private var cb: ConnectivityManager.NetworkCallback? = null
    private val handler = Handler(Looper.getMainLooper())
    private val kick = Runnable {
        thread(name = "nkc-netchg", isDaemon = false) {
            // An Exception from onSwitch is only logged, and the report is not retried.
            try { onSwitch() } catch (e: Exception) { Log.w(TAG, "通知网络变化失败 / failed to report the network change:$e") }
        }
    }

    fun register() {
        unregister()
        // Without a ConnectivityManager nothing is registered and cb stays null.
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return

        // 只判定"底层非 VPN 网络变了": 只监听有 INTERNET 且非 VPN 的网络.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // A new tracker per register restarts the arming window: for ARM_DELAY_MS (2000 ms) after
        // this call, onAvailable callbacks only set the preferred network.
        val tracker = NetSwitchTracker<Network>(
            armedAtMs = android.os.SystemClock.elapsedRealtime() + ARM_DELAY_MS,
        )
        val callback = object : ConnectivityManager.NetworkCallback() {
            private fun kickSoon() {
                // Removing before reposting restarts the 800 ms wait, so triggers at 0 ms and 500
                // ms yield a single kick at 1300 ms.
                handler.removeCallbacks(kick)
                handler.postDelayed(kick, DEBOUNCE_MS)
            }
            private fun rankOf(caps: NetworkCapabilities?): Int = when {
                caps == null -> NetSwitchTracker.RANK_OTHER
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetSwitchTracker.RANK_WIFI
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetSwitchTracker.RANK_CELLULAR
                else -> NetSwitchTracker.RANK_OTHER
            }
            override fun onAvailable(network: Network) {
                Log.i(TAG, "底层网络可用 / underlying network available:$network")
                // If the capability lookup throws or returns null, the network ranks as
                // RANK_OTHER.
                val caps = try { cm.getNetworkCapabilities(network) } catch (_: Exception) { null }
                if (tracker.onAvailable(network, android.os.SystemClock.elapsedRealtime(), rankOf(caps))) kickSoon()
            }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // 档位同步不触发, 只更新备选排名.
                tracker.onRank(network, rankOf(caps), android.os.SystemClock.elapsedRealtime())
            }
            override fun onLost(network: Network) {
                Log.i(TAG, "底层网络丢失 / underlying network lost:$network")
                if (tracker.onLost(network, android.os.SystemClock.elapsedRealtime())) kickSoon()
            }
        }
        // cb is set only after registration succeeds, so a failed register leaves nothing for
        // unregister to remove.
        try { cm.registerNetworkCallback(request, callback); cb = callback } catch (e: Exception) {
            Log.w(TAG, "注册网络监听失败(切网后 TCP 要等空闲超时才重连) / failed to register the network callback (after a network switch TCP waits for the idle timeout):$e")
        }
    }

    fun unregister() {
        // Cancelling the pending kick means a switch detected within the debounce window before
        // unregister is never reported.
        handler.removeCallbacks(kick)
        val callback = cb ?: return
        // Cleared before the system call, so a later unregister returns early even if this one
        // throws.
        cb = null
        try { ctx.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(callback) }
        catch (e: Exception) { Log.w(TAG, "注销网络监听失败 / failed to unregister the network callback:$e") }
    }

    companion object {
        private const val TAG = "nkc"
        const val DEBOUNCE_MS = 800L
        /** 注册后的武装期, 这段窗口里的首选变化只同步**不触发**. */
        const val ARM_DELAY_MS = 2000L
    }
}
