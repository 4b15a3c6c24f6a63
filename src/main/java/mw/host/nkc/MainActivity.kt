/*
 * Drives a VPN client through the `Native` layer. Most native calls return a JSON string with an
 * `ok` flag and `error` text, which this class parses. A 2-second ticker re-reads native status
 * and switches between the login and main panels. While logged in, it loads exits once, and while
 * the tunnel runs it reloads mappings each tick. Blocking native calls run on worker threads via
 * `bg`, and every view change is posted back to `ui`. Login is two clicks when the certificate is
 * new: a fingerprint probe first, then a login carrying the accepted fingerprint. Connecting
 * passes through VPN consent, then starts `NkcVpnService` with the chosen exit's member id.
 */
package mw.host.nkc

import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Main-thread handler: worker threads post their results here, and the ticker runs on it, so
     * all view access stays on the UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Member ids in the same order as the spinner labels, so a spinner position indexes straight
     * into this list; empty means "not loaded", which makes `refresh` fetch exits again.
     */
    private var exitIds: List<Int> = emptyList()
    private lateinit var prefs: SharedPreferences

    // login 是 TOFU(第一次信任),指纹变了就卡住显示,要用户明确点过同意才重试
    private var pendingFingerprint: String? = null
    /**
     * True only after a probe reported a fingerprint mismatch; it is passed to `nativeLogin` so
     * that the next click accepts the new certificate.
     */
    private var trustNewCert = false

    private var mapItems: List<Pair<Int, String>> = emptyList()   // id -> 一行描述,给"点一下删"用

    /**
     * Re-posts itself every 2000 ms after refreshing, forming one repeating chain for as long as
     * it stays queued.
     */
    private val ticker = object : Runnable {
        override fun run() { refresh(); ui.postDelayed(this, 2000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = getSharedPreferences("nkc", MODE_PRIVATE)
        // Runs before any other native call, including the `refresh` at the end of `onCreate`.
        Native.nativeInit(filesDir.absolutePath)

        findViewById<Button>(R.id.btnLogin).setOnClickListener { doLogin() }
        findViewById<Button>(R.id.btnConnect).setOnClickListener { doConnect() }
        findViewById<Button>(R.id.btnDisconnect).setOnClickListener { doDisconnect() }
        findViewById<Button>(R.id.btnLogout).setOnClickListener { confirmLogout() }
        findViewById<Button>(R.id.btnMapAdd).setOnClickListener { doMapAdd() }
        findViewById<TextView>(R.id.mapList).setOnClickListener { pickMapToDelete() }

        findViewById<CheckBox>(R.id.full).isChecked = prefs.getBoolean("full_tunnel", true)
        findViewById<CheckBox>(R.id.auto).isChecked = prefs.getBoolean("auto_connect", false)
        // Attached after the saved state is restored above, so restoring does not write prefs back
        // or pop the explanation dialog.
        findViewById<CheckBox>(R.id.auto).setOnCheckedChangeListener { _, on ->
            prefs.edit().putBoolean("auto_connect", on).apply()
            if (on) explainAutoConnect()
        }
        refresh()
    }

    /**
     * Removing before posting keeps a single ticker chain even if `onStart` runs again without a
     * matching stop.
     */
    override fun onStart() { super.onStart(); ui.removeCallbacks(ticker); ui.post(ticker) }
    override fun onStop() { ui.removeCallbacks(ticker); super.onStop() }
    /**
     * Drops the ticker and any result posts still queued at this moment.
     */
    override fun onDestroy() { ui.removeCallbacksAndMessages(null); super.onDestroy() }

    /**
     * A null message clears the error line.
     */
    private fun err(msg: String?) { findViewById<TextView>(R.id.err).text = msg ?: "" }

    /**
     * Redraws from native status and kicks off lazy loads. It is called by the ticker and after
     * login or logout.
     */
    private fun refresh() {
        val j = JSONObject(Native.nativeStatus())
        val logged = j.optBoolean("logged_in")
        findViewById<View>(R.id.loginBox).visibility =
            if (logged) View.GONE else View.VISIBLE
        findViewById<View>(R.id.mainBox).visibility =
            if (logged) View.VISIBLE else View.GONE
        if (!logged) {
            // The server address is filled in only when the field is empty, so a value the user is
            // typing survives every 2-second tick.
            if (findViewById<EditText>(R.id.server).text.isEmpty())
                findViewById<EditText>(R.id.server).setText(j.optString("server"))
            if (NkcVpnService.busy) err("这台设备已被主控撤销,正在断开隧道…请重新登录重新登记")
            return
        }
        findViewById<TextView>(R.id.who).text =
            "${j.optString("username")} @ ${j.optString("server")} · 隧道地址 ${j.optString("tunnel_ip")}"
        val running = NkcVpnService.running
        findViewById<TextView>(R.id.state).text =
            if (running) "已连接 · ${NkcVpnService.gatewayName}" else "未连接"
        findViewById<Button>(R.id.btnConnect).isEnabled = !running
        findViewById<Button>(R.id.btnDisconnect).isEnabled = running
        // This only ever sets the error line; a cleared `lastError` leaves the old text until
        // something else calls `err`.
        NkcVpnService.lastError?.let { err(it) }
        // Exits load once per login, because `exitIds` stays non-empty afterwards. If the server
        // returns no exits, the list stays empty and is fetched again on every tick.
        if (exitIds.isEmpty()) loadExits()
        if (running) loadMaps()
    }

    /**
     * Any exception thrown by the work, including JSON parse failures, ends the thread and shows
     * its message in the error line.
     */
    private fun bg(work: () -> Unit) = thread {
        try { work() } catch (e: Exception) { ui.post { err(e.message) } }
    }

    // ---- 登录:先探指纹,新证书先亮给人看 ----

    private fun doLogin() {
        // Inputs are read on the main thread before handing off, because the worker must not touch
        // views.
        val server = findViewById<EditText>(R.id.server).text.toString().trim()
        val username = findViewById<EditText>(R.id.user).text.toString().trim()
        val password = findViewById<EditText>(R.id.pass).text.toString()
        val totp = findViewById<EditText>(R.id.totp).text.toString().trim()
        err("")
        bg {
            // A null pending fingerprint means "probe first". On a mismatch the fingerprint is
            // stored with `trustNewCert = true` and the click stops there. The next click skips
            // the probe and logs in trusting that fingerprint.
            if (pendingFingerprint == null) {
                val probe = JSONObject(Native.nativeProbeFingerprint(server))
                if (!probe.optBoolean("ok")) { ui.post { err(probe.optString("error")) }; return@bg }
                val fp = probe.optString("fingerprint")
                val matches = probe.optBoolean("matches")
                if (!matches) {
                    // 主控证书变了:可能换了证书,也可能是中间人,必须人点头。
                    trustNewCert = true
                    pendingFingerprint = fp
                    val hadPin = probe.optBoolean("has_pin")
                    val pinned = probe.optString("pinned")
                    ui.post {
                        val fpBox = findViewById<TextView>(R.id.fpBox)
                        fpBox.visibility = View.VISIBLE
                        fpBox.text = if (hadPin)
                            "⚠️ 主控证书和你上次信任的不是同一张!\n上次:$pinned\n现在:$fp\n除非管理员明确说换过证书,否则不要继续 —— 再点一次登录才会信任新的这张。"
                        else
                            "主控证书指纹(请向管理员核对后再点一次登录):\n$fp"
                    }
                    return@bg
                }
                trustNewCert = false
                // A matching fingerprint needs no confirmation, so login proceeds on the same
                // click without trusting anything new.
                pendingFingerprint = fp
            }
            val model = Build.MODEL ?: ""
            val r = JSONObject(Native.nativeLogin(server, username, password, totp,
                pendingFingerprint ?: "", model, trustNewCert))
            ui.post {
                if (r.optBoolean("ok")) {
                    // Reset on success so the next login probes again. On failure both fields are
                    // kept, so a retry skips the probe and reuses the same fingerprint and trust
                    // choice.
                    pendingFingerprint = null
                    trustNewCert = false
                    findViewById<EditText>(R.id.pass).setText("")
                    findViewById<TextView>(R.id.fpBox).visibility = View.GONE
                    // Clearing the exit ids makes the following `refresh` load the exits for this
                    // account.
                    exitIds = emptyList()
                    refresh()
                } else err(r.optString("error"))
            }
        }
    }

    // ---- 出口 ----

    private fun loadExits() {
        bg {
            val j = JSONObject(Native.nativeExits())
            if (!j.optBoolean("ok")) { ui.post { err(j.optString("error")) }; return@bg }
            // A missing `exits` array is treated as an empty list.
            val arr = j.optJSONArray("exits") ?: JSONArray()
            val ids = mutableListOf<Int>(); val labels = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                ids.add(o.optInt("member_id"))
                labels.add("${o.optString("node_name")} · ${o.optString("network_name")} ${o.optString("subnet")}" +
                    (if (o.optBoolean("online")) " 在线" else " 离线") + (if (o.optBoolean("is_egress")) " · 可上网" else ""))
            }
            ui.post {
                // The ids and the adapter are replaced together on the main thread, so spinner
                // positions and `exitIds` indexes always line up.
                exitIds = ids
                findViewById<Spinner>(R.id.exits).adapter =
                    ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
                // Server-side `current` wins when positive; otherwise the saved `member_id` is
                // used. For example, `current` 0 and saved 7 sitting at index 2 selects item 2. An
                // id not in the list leaves the spinner's default choice.
                var current = j.optInt("current", 0)
                if (current <= 0) current = prefs.getInt("member_id", 0)
                val idx = ids.indexOf(current)
                if (idx >= 0) findViewById<Spinner>(R.id.exits).setSelection(idx)
                if (ids.isEmpty()) err("主控上还没有开了「客户端接入」的网关")
            }
        }
    }

    private fun explainAutoConnect() {
        AlertDialog.Builder(this)
            .setTitle("开机自动连接")
            .setMessage("已开启。但开机广播在部分手机上会被系统拦掉(尤其是不常打开这个应用时),国产 ROM 还要在「自启动管理」里单独放行。\n\n想要真正可靠,请在系统设置里把本应用设为「始终开启的 VPN」—— 那是由系统直接拉起的,不靠广播。")
            .setNegativeButton("知道了", null)
            .setPositiveButton("去系统设置") { _, _ ->
                try { startActivity(Intent(android.provider.Settings.ACTION_VPN_SETTINGS)) }
                catch (e: Exception) { err("打不开系统 VPN 设置:${e.message}") }
            }
            .show()
    }

    private fun doConnect() {
        val idx = findViewById<Spinner>(R.id.exits).selectedItemPosition
        // Guards against an empty spinner, whose position is -1, and against a position beyond the
        // loaded ids.
        if (idx < 0 || idx >= exitIds.size) { err("先选一个出口"); return }
        val memberId = exitIds[idx]
        val full = findViewById<CheckBox>(R.id.full).isChecked
        // Saved before asking for consent, because the consent path in `onActivityResult` reads
        // the member id and full-tunnel flag back from prefs.
        prefs.edit().putInt("member_id", memberId).putBoolean("full_tunnel", full).apply()
        err("")
        // Null means VPN permission is already granted, so the tunnel starts at once.
        val consent = VpnService.prepare(this)
        if (consent != null) startActivityForResult(consent, 1)
        else startVpn(memberId, full)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 is the consent request started in `doConnect`; any other result code for
        // it counts as a refusal.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            startVpn(prefs.getInt("member_id", 0), prefs.getBoolean("full_tunnel", true))
        } else if (requestCode == 1) {
            err("你拒绝了 VPN 授权,无法建立隧道")
        }
    }

    private fun startVpn(memberId: Int, full: Boolean) {
        // `busy` means the previous service instance is still tearing down, so a new connect is
        // refused.
        if (NkcVpnService.busy) { err("上一条隧道还在收摊,请过几秒再点「连接」"); return }
        val intent = Intent(this, NkcVpnService::class.java)
            .setAction(NkcVpnService.ACTION_CONNECT)
            .putExtra(NkcVpnService.EXTRA_MEMBER_ID, memberId)
            .putExtra(NkcVpnService.EXTRA_FULL_TUNNEL, full)
        // `startForegroundService` exists only from API 26, so older devices use a plain
        // `startService`.
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent) else startService(intent)
    }

    private fun doDisconnect() {
        startService(Intent(this, NkcVpnService::class.java).setAction(NkcVpnService.ACTION_DISCONNECT))
    }

    // ---- 退出登录:确认后才下线,主控会撤销这台设备 ----

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle("退出登录")
            .setMessage("退出会把这台设备从主控**撤销**:隧道地址和设备编号立刻回收,下次要重新登记。确定退出?")
            .setNegativeButton("取消", null)
            .setPositiveButton("确定退出") { _, _ -> doLogout() }
            .show()
    }

    private fun doLogout() {
        // The disconnect is only an intent to the service, so the native logout below does not
        // wait for the tunnel to close.
        doDisconnect()
        bg {
            val r = JSONObject(Native.nativeLogout())
            ui.post {
                // Even a failed logout clears the exits and refreshes; which panel appears then
                // depends on what native status reports.
                if (!r.optBoolean("ok")) err(r.optString("error"))
                exitIds = emptyList()
                refresh()
            }
        }
    }

    // ---- 映射 ----

    private fun loadMaps() {
        bg {
            val j = JSONObject(Native.nativeMapsList())
            if (!j.optBoolean("ok")) {
                // 读不到要明说,不然用户分不清是没映射还是读失败
                ui.post { findViewById<TextView>(R.id.mapList).text = "(读不到映射清单:${j.optString("error")})" }
                return@bg
            }
            val arr = j.optJSONArray("maps") ?: JSONArray()
            // Per-mapping errors keyed by mapping id; each matching line gets its error appended
            // as "not in effect".
            val failedMap = HashMap<Int, String>()
            val failedAll = j.optJSONArray("failed") ?: JSONArray()
            for (i in 0 until failedAll.length()) {
                val o = failedAll.getJSONObject(i)
                failedMap[o.optInt("id")] = o.optString("error")
            }
            val sb = StringBuilder()
            val parsed = mutableListOf<Pair<Int, String>>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val id = o.optInt("id")
                // A missing `prefix_len` means a single host (32), which gets no suffix. For
                // example, p=28 adds "/28" to both addresses plus the server's `addr_count`.
                val p = o.optInt("prefix_len", 32)
                val suf = if (p >= 32) "" else "/$p"
                val line = "#$id ${o.optString("mesh_addr")}$suf → ${o.optString("lan_addr")}$suf"
                // The dialog list keeps only the address line, without the count or the failure
                // note.
                parsed.add(id to line)
                sb.append(line)
                if (p < 32) sb.append("(${o.optInt("addr_count")} 台)")
                failedMap[id]?.let { sb.append("  ⚠️ 未生效:").append(it) }
                sb.append("\n")
            }
            ui.post {
                mapItems = parsed
                findViewById<TextView>(R.id.mapList).text =
                    if (sb.isEmpty()) "(没有生效中的映射)" else sb.toString().trimEnd() + "\n(点这里可以撤销)"
            }
        }
    }

    // 本机的 IPv4 网段列表:"eth0=192.168.50.0/24,...",随建映射一起交给服务端。
    // 采集失败只记日志,返回已采到的部分 —— 绝不能因为采集失败拦住用户建映射。
    private fun lanPrefixes(): String {
        val out = StringBuilder()
        try {
            // Any exception stops the scan, but entries already appended are still returned.
            for (nif in java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                val name = nif.name ?: continue
                if (!nif.isUp || nif.isLoopback) continue
                // 自己建的 tun 网段不算本地网段,不然客户端网和映射网必撞
                if (name.startsWith("tun") || name.startsWith("ppp")) continue
                for (ia in nif.interfaceAddresses) {
                    val a = ia.address
                    if (a !is java.net.Inet4Address) continue
                    val bits = ia.networkPrefixLength
                    if (bits <= 0 || bits > 32) continue
                    val raw = a.address
                    val ip = (raw[0].toInt() and 0xFF shl 24) or (raw[1].toInt() and 0xFF shl 16) or
                        (raw[2].toInt() and 0xFF shl 8) or (raw[3].toInt() and 0xFF)
                    val net = ip and (-1 shl (32 - bits)) // 主机位清零 = 网段前缀
                    if (out.isNotEmpty()) out.append(',')
                    out.append(name).append('=')
                        .append(net ushr 24 and 0xFF).append('.').append(net ushr 16 and 0xFF)
                        .append('.').append(net ushr 8 and 0xFF).append('.').append(net and 0xFF)
                        .append('/').append(bits)
                }
            }
        } catch (e: Exception) {
            Log.w("nkc", "采本机网段失败:$e")
        }
        return out.toString()
    }

    private fun pickMapToDelete() {
        // A snapshot is taken, so the tapped index maps into this list even if `loadMaps` replaces
        // `mapItems` while the dialog is open.
        val items = mapItems
        if (items.isEmpty()) return
        val labels = items.map { it.second }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("撤销哪一条映射?")
            .setItems(labels) { _, idx ->
                val (id, line) = items[idx]
                AlertDialog.Builder(this)
                    .setTitle("撤销映射")
                    .setMessage("$line\n撤销后组网里就访问不到它了。确定?")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定撤销") { _, _ -> doMapDel(id) }
                    .show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doMapDel(id: Int) {
        err("")
        bg {
            val r = JSONObject(Native.nativeMapDel(id))
            // Only a successful delete reloads the list.
            ui.post { if (r.optBoolean("ok")) loadMaps() else err(r.optString("error")) }
        }
    }

    private fun doMapAdd() {
        val real = findViewById<EditText>(R.id.mapTarget).text.toString().trim()
        val mesh = findViewById<EditText>(R.id.mapMesh).text.toString().trim()
        // A blank or non-numeric duration falls back to 8 hours.
        val hours = findViewById<EditText>(R.id.mapHours).text.toString().trim().toIntOrNull() ?: 8
        // 輸入就一欄:IP 或整段,看有無 "/掩碼" —— 必填
        if (real.isEmpty()) {
            err("填客户内网的机器地址,如 192.168.50.10;整段写 192.168.50.0/28")
            return
        }
        err("")
        bg {
            // The local prefixes are gathered here on the worker thread, since interface
            // enumeration can block.
            val r = JSONObject(Native.nativeMapAdd(real, mesh, hours, "", lanPrefixes()))
            ui.post {
                if (r.optBoolean("ok")) {
                    findViewById<EditText>(R.id.mapTarget).setText("")
                    findViewById<EditText>(R.id.mapMesh).setText("")
                    loadMaps()
                    // The list reload is asynchronous, so this message appears before the new
                    // mapping shows up.
                    err("映射已创建,最多 15 秒生效")
                } else err(r.optString("error"))
            }
        }
    }
}
