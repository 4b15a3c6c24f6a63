/*
 * Runs a VPN tunnel whose parameters and packet engine come from the native Native layer.
 * onStartCommand picks a member id from the intent, then preferences, then the core's
 * last_member_id, and passes it with a full-tunnel flag to startTunnel. startTunnel starts one
 * worker thread that fetches connection parameters, waits, builds the tun interface, hands its fd
 * to nativeRunTunnel and blocks until the tunnel ends. stopTunnel sets stopRequested and calls
 * nativeStop, then joins the worker on a separate thread. The companion's volatile flags are
 * shared across threads, and busy refuses a new start while an old worker is alive.
 */
package mw.host.nkc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.util.Log
import android.system.OsConstants
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 组网隧道的 VpnService:取连接参数、建 tun 接口,把 fd 交给原生引擎运行。
 * 整个连接期间常驻一条前台通知。
 */
class NkcVpnService : VpnService() {

    /**
     * These fields are static, so a later service instance still sees a worker left by an earlier
     * one, which is what lets busy hold off a new start.
     */
    companion object {
        const val ACTION_CONNECT = "mw.host.nkc.CONNECT"
        const val ACTION_DISCONNECT = "mw.host.nkc.DISCONNECT"
        const val EXTRA_MEMBER_ID = "member_id"
        const val EXTRA_FULL_TUNNEL = "full_tunnel"
        private const val TAG = "nkc"
        private const val CHANNEL = "nkc"
        /**
         * Every notify call reuses this id, so each status replaces the single foreground
         * notification instead of adding another.
         */
        private const val NOTIF_ID = 1

        /** 引擎是否在跑。 */
        @Volatile var running = false
            private set
        /** 上次失败原因(供界面显示)。 */
        @Volatile var lastError: String? = null
            private set
        /** 当前隧道的网关名。 */
        @Volatile var gatewayName: String = ""
            private set

        /** 有没有一条隧道还没收完(引擎在跑,或 worker 线程还没退完)。 */
        val busy: Boolean get() = running || (worker?.isAlive == true)

        /** 隧道工作线程。 */
        @Volatile private var worker: Thread? = null
        /** 用户请求断开:worker 在各检查点看到后自行收场。 */
        @Volatile private var stopRequested = false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Disconnect is handled before any parameter lookup, and START_NOT_STICKY keeps the system
        // from recreating the service after it.
        if (intent?.action == ACTION_DISCONNECT) { stopTunnel(); return START_NOT_STICKY }

        // 连哪个出口:先看 intent,再看偏好,最后取核心记下的上次出口
        val prefs = getSharedPreferences("nkc", MODE_PRIVATE)
        // A sticky restart delivers a null intent, giving 0 here, so the lookup falls through to
        // preferences and then the native status.
        var member = intent?.getIntExtra(EXTRA_MEMBER_ID, 0) ?: 0
        if (member <= 0) member = prefs.getInt("member_id", 0)
        if (member <= 0) {
            member = try {
                // The core is initialised before its status is queried; a failure in either step,
                // or malformed JSON, yields 0.
                Native.nativeInit(filesDir.absolutePath)
                JSONObject(Native.nativeStatus()).optInt("last_member_id", 0)
            } catch (e: Exception) {
                Log.w(TAG, "取上次出口失败:$e")
                0
            }
        }
        // With no member, the service stops and is not rescheduled.
        if (member <= 0) {
            Log.w(TAG, "没有可用的出口,不自动重连 —— 等用户自己打开应用选一个")
            stopSelf(); return START_NOT_STICKY
        }
        // The intent extra wins only when present; both paths default to full tunnel.
        val full = if (intent?.hasExtra(EXTRA_FULL_TUNNEL) == true) intent.getBooleanExtra(EXTRA_FULL_TUNNEL, true)
                   else prefs.getBoolean("full_tunnel", true)

        startTunnel(member, full)
        return START_STICKY
    }

    override fun onDestroy() { stopTunnel(); super.onDestroy() }

    override fun onRevoke() {
        // 用户/系统撤销了 VPN 授权:停引擎
        Log.w(TAG, "VPN 授权被系统撤销")
        stopTunnel()
        super.onRevoke()
    }

    // ===== 建隧道 =====

    private fun startTunnel(memberId: Int, fullTunnel: Boolean) {
        // 上一条还在收尾:这次不起,否则两条引擎抢同一个 fd
        if (busy) { Log.w(TAG, "上一条隧道还在收摊,这次不起(避免两条引擎抢同一个 fd)"); return }
        // Both are reset before the worker starts, so an earlier failure message or cancel flag
        // does not carry into this session.
        lastError = null
        stopRequested = false
        notify("正在连接…")

        // 建隧道不能卡主线程:worker 线程负责整条会话及其收场
        worker = thread(name = "nkc-tunnel") {
            var token = 0L
            var watcher: NetSwitchWatcher? = null
            try {
                Native.nativeInit(filesDir.absolutePath)
                // The token is released in finally; it stays 0 if this call throws.
                val ctl = JSONObject(Native.nativeSetVpnService(this))
                token = ctl.optLong("token", 0L)
                // 本机局域网网段:交给核心排除在组网路由之外
                Native.nativeSetLanPrefixes(lanPrefixes())

                // Cancellation checkpoints throw InterruptedException, which is caught separately
                // so a user cancel leaves lastError null.
                if (stopRequested) throw InterruptedException("已取消")

                // 取连接参数:tunnel_ip/路由/config_path 等
                val p = JSONObject(Native.nativeConnectParams(memberId))
                // An ok=false reply becomes lastError through the generic catch below.
                if (!p.optBoolean("ok")) throw IllegalStateException(p.optString("error", "取连接参数失败"))

                if (stopRequested) throw InterruptedException("已取消")

                gatewayName = p.optJSONObject("gateway")?.optString("name") ?: ""

                // 建 tun 前等待 wait_secs 秒,期间可被取消
                var wait = p.optInt("wait_secs", 8) * 10
                // With wait_secs 8 this runs 80 sleeps of 100 ms, so a cancel is noticed within
                // about 0.1 s; 0 or a negative value skips the wait.
                while (wait-- > 0) {
                    if (stopRequested) throw InterruptedException("已取消")
                    Thread.sleep(100)
                }

                val builder = Builder()
                    .setSession(getString(R.string.app_name))
                    .setMtu(p.optInt("mtu", 1420))
                    .addAddress(p.getString("tunnel_ip"), p.optInt("prefix_len", 24))
                val routes = p.optJSONArray("routes")
                if (routes != null) for (i in 0 until routes.length()) {
                    // Routes are "addr/len" strings; entries without exactly one slash are
                    // skipped, but a non-numeric length throws and ends the session.
                    val parts = routes.getString(i).split("/")
                    if (parts.size == 2) {
                        builder.addRoute(parts[0], parts[1].toInt())
                    }
                }
                // 全局:整机 IPv4 流量和 DNS 进隧道;否则只接组网路由,IPv6 放行走系统网络
                val useFull = fullTunnel && p.optBoolean("full_tunnel", true)
                if (useFull) {
                    builder.addRoute("0.0.0.0", 0)
                    p.optJSONArray("dns")?.let { for (i in 0 until it.length()) builder.addDnsServer(it.getString(i)) }
                } else {
                    try {
                        // In split mode this lets IPv6 bypass the VPN instead of being blocked;
                        // failure is only logged.
                        builder.allowFamily(OsConstants.AF_INET6)
                    } catch (e: Exception) {
                        Log.w(TAG, "放行 IPv6 失败:$e")
                    }
                }

                if (stopRequested) throw InterruptedException("已取消")
                // establish returns null when the app lacks VPN permission, which ends the session
                // with an error.
                val vif = builder.establish()
                    ?: throw IllegalStateException("建立 VPN 接口失败(用户没授权?)")
                // After detachFd the ParcelFileDescriptor no longer owns the descriptor, so
                // nothing on the Kotlin side closes it.
                val fd = vif.detachFd()   // 交出 fd 后由引擎负责关
                running = true
                notify("已连接 · " + gatewayName)
                // 隧道在跑时盯着底层网络:首选换了就让引擎立刻重连
                watcher = NetSwitchWatcher(this) { Native.nativeNetworkChanged() }.also { it.register() }

                // 阻塞到隧道断开
                val res = JSONObject(Native.nativeRunTunnel(fd, p.getString("config_path")))
                // A clean run leaves lastError null, so the final notice reads plain "已断开".
                if (!res.optBoolean("ok")) { lastError = res.optString("error") }
            } catch (e: InterruptedException) {
                Log.i(TAG, "建隧道被取消")
            } catch (e: Exception) {
                Log.e(TAG, "隧道异常", e)
                lastError = e.message ?: e.toString()
            } finally {
                // This block runs on every exit path: it unregisters the watcher, releases the
                // token, clears running, posts the final notice and stops the service.
                watcher?.unregister()
                try { Native.nativeClearVpnService(token) } catch (e: Exception) { Log.w(TAG, "释放 Service 引用失败:$e") }
                running = false
                val desc = if (lastError == null) "已断开" else "已断开:$lastError"
                notify(desc)
                // Detached, so the "已断开" text stays shown after the service stops.
                if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_DETACH) else stopForeground(false)
                stopSelf()
            }
        }
    }

    // ===== 断开 =====

    /** 让引擎停下,再在后台线程等 worker 收完(最多 30s)后通知主控断开。 */
    private fun stopTunnel() {
        val w = worker
        // Repeated calls after cleanup return here.
        if (!running && w == null) return
        // The flag is set first so that a worker still in its setup checkpoints exits, even if
        // nativeStop has no running tunnel to stop.
        stopRequested = true
        Native.nativeStop()
        // running drops at once, but busy stays true until the worker thread dies.
        running = false
        // Joining happens off the caller's thread so onDestroy and onRevoke are not blocked for up
        // to 30 s.
        thread(name = "nkc-stop") {
            w?.join(30_000)
            // The worker field is left set here, so busy stays true and new connects are refused
            // until that thread ends.
            if (w?.isAlive == true) { Log.w(TAG, "隧道线程 30s 内没退完,等它自己收摊;这期间不接受新连接"); return@thread }
            try { Native.nativeNotifyDisconnect() } catch (e: Exception) { Log.w(TAG, "通知主控断开失败:$e") }
            // A reconnect may have started a new worker meanwhile; only this stop's worker is cleared.
            if (worker === w) worker = null
        }
    }

    /** 本机局域网网段(形如 "wlan0=192.168.3.0/24,..."),跳过未启用、回环和 tun/ppp 接口。 */
    private fun lanPrefixes(): String {
        val out = StringBuilder()
        try {
            for (ni in java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                val name = ni.name ?: continue
                if (!ni.isUp || ni.isLoopback || name.startsWith("tun") || name.startsWith("ppp")) continue
                for (ia in ni.interfaceAddresses) {
                    val addr = ia.address as? java.net.Inet4Address ?: continue
                    val len = ia.networkPrefixLength.toInt()
                    // A prefix of 0 is skipped because the shift below would then be by 32, which
                    // Kotlin masks to 0 and which would yield a full mask.
                    if (len <= 0 || len > 32) continue
                    val ip = addr.address
                    // The bytes are packed big-endian; `and 0xFF` removes the sign extension of
                    // Byte.
                    val be = ((ip[0].toInt() and 0xFF) shl 24) or ((ip[1].toInt() and 0xFF) shl 16) or
                        ((ip[2].toInt() and 0xFF) shl 8) or (ip[3].toInt() and 0xFF)
                    val netmask = -1 shl (32 - len)
                    val net = be and netmask
                    if (out.isNotEmpty()) out.append(',')
                    out.append(name).append('=')
                        .append((net ushr 24) and 0xFF).append('.')
                        .append((net ushr 16) and 0xFF).append('.')
                        .append((net ushr 8) and 0xFF).append('.')
                        .append(net and 0xFF).append('/').append(len)
                }
            }
        } catch (e: Exception) { Log.w(TAG, "采本机网段失败:$e") }
        // The result is empty when there are no usable interfaces or enumeration fails.
        return out.toString()
    }

    // ===== 前台通知 =====

    private fun notify(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists is a no-op, so calling this on every status
            // update is harmless.
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "组网连接", NotificationManager.IMPORTANCE_LOW))
        }
        // Tapping the notification opens MainActivity.
        val pi = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
            if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
        val n = (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL) else @Suppress("DEPRECATION") Notification.Builder(this))
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
        // Each call both keeps the service in the foreground and replaces the notification text.
        startForeground(NOTIF_ID, n)
    }
}
