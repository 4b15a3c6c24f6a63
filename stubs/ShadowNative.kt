/*
 * Stand-in for the native core libnkc (the tunnel engine and the client of the controller), which
 * cannot be had here: a Robolectric shadow of Native, named in robolectric.properties. The
 * controller is played by stubs/controller.json (or the file the system property nkc.controller
 * names), read again on each call; the core's own state (pins, signed-in account, tunnel address,
 * last and current exit, maps) is kept in nkc-state.json under the dataDir given to nativeInit.
 */
package mw.host.stubs

import android.net.VpnService
import android.util.Log
import java.io.File
import java.security.MessageDigest
import mw.host.nkc.Native
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(Native::class)
class ShadowNative {
    companion object {
        private const val TAG = "nkc-core"
        private val lock = Object()
        private var dataDir: String? = null
        private var state = JSONObject()
        private var stopFlag = false
        private val tokens = HashSet<Long>()
        private var nextToken = 1L
        private var lan = ""
        /** How often the engine was told to reconnect after a network switch. */
        @Volatile @JvmStatic var reconnects = 0
            private set

        @Resetter @JvmStatic fun reset() {
            synchronized(lock) {
                dataDir = null; state = JSONObject(); stopFlag = false
                tokens.clear(); nextToken = 1L; lan = ""; reconnects = 0
            }
        }

        /** Replaces the class initializer, which would load the missing libnkc. */
        @Implementation @JvmStatic fun __staticInitializer__() {}

        @Implementation @JvmStatic fun nativeInit(dataDir: String) {
            synchronized(lock) {
                if (dataDir == this.dataDir) return
                this.dataDir = dataDir
                val f = File(dataDir, "nkc-state.json")
                state = if (f.exists()) JSONObject(f.readText()) else JSONObject()
            }
        }

        @Implementation @JvmStatic fun nativeStatus(): String = synchronized(lock) {
            JSONObject().put("logged_in", state.optBoolean("logged_in"))
                .put("server", state.optString("server")).put("username", state.optString("username"))
                .put("tunnel_ip", state.optString("tunnel_ip"))
                .put("last_member_id", state.optInt("last_member_id")).toString()
        }

        @Implementation @JvmStatic fun nativeProbeFingerprint(server: String): String = synchronized(lock) {
            val c = controller(server) ?: return unreachable(server)
            val fp = fingerprint(c)
            val pinned = pins().optString(key(server))
            ok().put("fingerprint", fp).put("matches", pinned == fp)
                .put("has_pin", pinned.isNotEmpty()).put("pinned", pinned).toString()
        }

        @Implementation @JvmStatic fun nativeLogin(server: String, username: String, password: String, totp: String,
                                                   fingerprint: String, model: String, trustNew: Boolean): String = synchronized(lock) {
            val c = controller(server) ?: return unreachable(server)
            val fp = fingerprint(c)
            if (fingerprint != fp) return fail("主控出示的证书指纹是 $fp,和确认过的不一致")
            if (!trustNew && pins().optString(key(server)) != fp) return fail("这张主控证书还没被信任")
            val accounts = c.getJSONArray("accounts")
            val acct = (0 until accounts.length()).map { accounts.getJSONObject(it) }
                .firstOrNull { it.getString("username") == username }
            if (acct == null || acct.getString("password") != password) return fail("用户名或密码错误")
            if (acct.getString("totp") != totp) return fail("一次性验证码错误")
            val (net, len) = cidr(c.getString("client_subnet"))!!
            val host = state.optInt("next_host", 2)
            if (host >= (1L shl (32 - len)) - 1) return fail("主控的客户端网段已经分完了")
            state.put("pins", pins().put(key(server), fp)).put("next_host", host + 1)
                .put("logged_in", true).put("server", server).put("username", username).put("model", model)
                .put("tunnel_ip", ip(net + host))
            save()
            ok().toString()
        }

        @Implementation @JvmStatic fun nativeExits(): String = synchronized(lock) {
            val c = signedIn() ?: return fail("未登录")
            val out = JSONArray()
            val gws = c.getJSONArray("gateways")
            for (i in 0 until gws.length()) {
                val g = gws.getJSONObject(i)
                out.put(JSONObject().put("member_id", g.getInt("member_id")).put("node_name", g.getString("node_name"))
                    .put("network_name", g.getString("network_name")).put("subnet", g.getString("subnet"))
                    .put("online", g.getBoolean("online")).put("is_egress", g.getBoolean("is_egress")))
            }
            ok().put("exits", out).put("current", state.optInt("current")).toString()
        }

        /** The controller revokes the device: its tunnel address and maps go, a running tunnel ends. */
        @Implementation @JvmStatic fun nativeLogout(): String = synchronized(lock) {
            if (!state.optBoolean("logged_in")) return fail("未登录")
            state.put("logged_in", false).put("tunnel_ip", "").put("maps", JSONArray()).put("current", 0)
            save()
            lock.notifyAll()
            ok().toString()
        }

        @Implementation @JvmStatic fun nativeMapsList(): String = synchronized(lock) {
            signedIn() ?: return fail("未登录")
            val now = System.currentTimeMillis()
            val kept = JSONArray(); val maps = JSONArray(); val failed = JSONArray()
            val all = maps()
            for (i in 0 until all.length()) {
                val m = all.getJSONObject(i)
                if (m.getLong("expires") <= now) continue
                kept.put(m)
                maps.put(JSONObject().put("id", m.getInt("id")).put("mesh_addr", m.getString("mesh_addr"))
                    .put("lan_addr", m.getString("lan_addr")).put("prefix_len", m.getInt("prefix_len"))
                    .put("addr_count", m.getLong("addr_count")))
                if (m.has("error")) failed.put(JSONObject().put("id", m.getInt("id")).put("error", m.getString("error")))
            }
            if (kept.length() != all.length()) { state.put("maps", kept); save() }
            ok().put("maps", maps).put("failed", failed).toString()
        }

        @Implementation @JvmStatic fun nativeMapAdd(target: String, mesh: String, hours: Int, note: String, lanPrefixes: String): String = synchronized(lock) {
            val c = signedIn() ?: return fail("未登录")
            val (lanIp, len) = cidr(target) ?: return fail("目标地址要写成 a.b.c.d 或 a.b.c.d/len:$target")
            if (hours <= 0) return fail("有效时长要大于 0 小时")
            val (range, rangeLen) = cidr(c.getString("mesh_range"))!!
            if (len < rangeLen) return fail("网段 /$len 比主控的映射网段 ${c.getString("mesh_range")} 还大")
            val size = 1L shl (32 - len)
            val all = maps()
            fun takenBy(net: Long) = (0 until all.length()).map { all.getJSONObject(it) }.firstOrNull {
                overlaps(net, len, cidr(it.getString("mesh_addr"))!!.first, it.getInt("prefix_len"))
            }
            val meshNet = if (mesh.isEmpty()) {
                generateSequence(range) { it + size }.takeWhile { contains(range, rangeLen, it) }
                    .firstOrNull { takenBy(it) == null } ?: return fail("映射网段已经分完了")
            } else {
                val (m, mLen) = cidr(mesh) ?: return fail("组网地址要写成 a.b.c.d:$mesh")
                if (mesh.contains('/') && mLen != len) return fail("组网地址的 /$mLen 和目标的 /$len 不一样")
                val net = m and mask(len)
                if (!contains(range, rangeLen, net)) return fail("组网地址 $mesh 不在主控的映射网段 ${c.getString("mesh_range")} 里")
                takenBy(net)?.let { return fail("组网地址 $mesh 已被映射 #${it.getInt("id")} 占用") }
                net
            }
            val lanNet = lanIp and mask(len)
            val id = state.optInt("next_map_id", 1)
            val m = JSONObject().put("id", id).put("mesh_addr", ip(meshNet)).put("lan_addr", ip(lanNet))
                .put("prefix_len", len).put("addr_count", size).put("note", note)
                .put("expires", System.currentTimeMillis() + hours * 3_600_000L)
            val inLan = lanPrefixes.split(',').mapNotNull { cidr(it.substringAfter('=')) }
                .any { (net, l) -> l <= len && contains(net, l, lanNet) }
            if (!inLan) m.put("error", "${ip(lanNet)}/$len 不在这台设备的局域网网段里(${lanPrefixes.ifEmpty { "一个也没有" }})")
            state.put("maps", all.put(m)).put("next_map_id", id + 1)
            save()
            ok().put("id", id).toString()
        }

        @Implementation @JvmStatic fun nativeMapDel(id: Int): String = synchronized(lock) {
            signedIn() ?: return fail("未登录")
            val all = maps()
            val i = (0 until all.length()).firstOrNull { all.getJSONObject(it).getInt("id") == id }
                ?: return fail("没有编号 #$id 的映射")
            all.remove(i)
            save()
            ok().toString()
        }

        @Implementation @JvmStatic fun nativeSetVpnService(service: VpnService): String = synchronized(lock) {
            val token = nextToken++
            tokens.add(token)
            ok().put("token", token).toString()
        }

        @Implementation @JvmStatic fun nativeClearVpnService(token: Long) {
            synchronized(lock) { if (!tokens.remove(token)) Log.w(TAG, "释放了一个不认识的 Service 引用 $token") }
        }

        /** Held tokens of nativeSetVpnService, not yet released. */
        @JvmStatic fun heldTokens(): Int = synchronized(lock) { tokens.size }

        @Implementation @JvmStatic fun nativeSetLanPrefixes(prefixes: String) { synchronized(lock) { lan = prefixes } }

        @Implementation @JvmStatic fun nativeConnectParams(memberId: Int): String = synchronized(lock) {
            val c = signedIn() ?: return fail("未登录,或这台设备已被主控撤销")
            val gws = c.getJSONArray("gateways")
            val g = (0 until gws.length()).map { gws.getJSONObject(it) }.firstOrNull { it.getInt("member_id") == memberId }
                ?: return fail("主控上没有出口 #$memberId")
            if (!g.getBoolean("online")) return fail("出口 ${g.getString("node_name")} 离线")
            stopFlag = false
            val locals = lan.split(',').mapNotNull { cidr(it.substringAfter('=')) }
            val routes = JSONArray().put(c.getString("client_subnet")).put(c.getString("mesh_range"))
            for (i in 0 until gws.length()) {
                val s = gws.getJSONObject(i).getString("subnet")
                val (net, len) = cidr(s)!!
                // the device's own LAN stays outside the mesh routes
                if (locals.none { (l, ll) -> overlaps(net, len, l, ll) }) routes.put(s)
            }
            val prefixLen = cidr(c.getString("client_subnet"))!!.second
            val conf = File(dataDir, "tunnel.conf")
            conf.writeText(JSONObject().put("member_id", memberId).put("gateway", g.getString("node_name"))
                .put("tunnel_ip", state.getString("tunnel_ip")).put("routes", routes).toString())
            state.put("last_member_id", memberId)
            save()
            ok().put("gateway", JSONObject().put("name", g.getString("node_name")).put("member_id", memberId))
                .put("wait_secs", 0).put("mtu", c.optInt("mtu", 1420)).put("tunnel_ip", state.getString("tunnel_ip"))
                .put("prefix_len", prefixLen).put("routes", routes).put("dns", c.getJSONArray("dns"))
                .put("full_tunnel", g.getBoolean("is_egress")).put("config_path", conf.absolutePath).toString()
        }

        /** Writes nothing to the fd; holds it until nativeStop or until the device is signed out, then closes it. */
        @Implementation @JvmStatic fun nativeRunTunnel(fd: Int, configPath: String): String {
            try {
                val conf = try { JSONObject(File(configPath).readText()) } catch (e: Exception) {
                    return fail("读不到隧道配置 $configPath:${e.message}")
                }
                synchronized(lock) {
                    state.put("current", conf.getInt("member_id")); save()
                    Log.i(TAG, "隧道已起:${conf.getString("tunnel_ip")} 经 ${conf.getString("gateway")}")
                    while (!stopFlag) {
                        if (!state.optBoolean("logged_in")) return fail("这台设备已被主控撤销")
                        lock.wait(100)
                    }
                }
                return ok().toString()
            } finally {
                ShadowVpnBuilder.close(fd)
            }
        }

        @Implementation @JvmStatic fun nativeStop() { synchronized(lock) { stopFlag = true; lock.notifyAll() } }

        @Implementation @JvmStatic fun nativeNotifyDisconnect() {
            synchronized(lock) { state.put("current", 0); save() }
        }

        @Implementation @JvmStatic fun nativeNetworkChanged() {
            reconnects++
            Log.i(TAG, "底层网络变了,引擎重连 #$reconnects")
        }

        // ---- helpers ----

        private fun ok() = JSONObject().put("ok", true)
        private fun fail(reason: String) = JSONObject().put("ok", false).put("error", reason).toString()
        private fun unreachable(server: String) = fail("连不上主控 $server")
        private fun key(server: String) = server.trim().lowercase()
        private fun pins() = state.optJSONObject("pins") ?: JSONObject()
        private fun maps() = state.optJSONArray("maps") ?: JSONArray()
        /** Written whole and then renamed, so that no reader of the file meets it half written. */
        private fun save() {
            dataDir?.let { File(it, "nkc-state.json.new").apply { writeText(state.toString()) }.renameTo(File(it, "nkc-state.json")) }
        }

        private fun controller(): JSONObject =
            JSONObject(File(System.getProperty("nkc.controller", "stubs/controller.json")).readText())
        private fun controller(server: String): JSONObject? =
            controller().takeIf { it.getString("address").equals(server.trim(), ignoreCase = true) }
        private fun signedIn(): JSONObject? =
            if (state.optBoolean("logged_in")) controller(state.getString("server")) else null

        /** SHA-256 of the certificate text, as colon-separated hex. */
        private fun fingerprint(c: JSONObject): String =
            MessageDigest.getInstance("SHA-256").digest(c.getString("certificate").toByteArray())
                .joinToString(":") { "%02X".format(it) }

        /** "a.b.c.d" or "a.b.c.d/len" → address and prefix length (32 when none is given). */
        private fun cidr(s: String): Pair<Long, Int>? {
            val m = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})(?:/(\d{1,2}))?""").matchEntire(s.trim()) ?: return null
            val octets = (1..4).map { m.groupValues[it].toLong() }
            val len = m.groupValues[5].ifEmpty { "32" }.toInt()
            if (octets.any { it > 255 } || len > 32) return null
            return octets.fold(0L) { a, o -> (a shl 8) or o } to len
        }
        private fun mask(len: Int) = if (len == 0) 0L else (0xFFFFFFFFL shl (32 - len)) and 0xFFFFFFFFL
        private fun contains(net: Long, len: Int, ip: Long) = (ip and mask(len)) == (net and mask(len))
        private fun overlaps(a: Long, la: Int, b: Long, lb: Int) = contains(a, minOf(la, lb), b)
        private fun ip(v: Long) = "${v shr 24 and 255}.${v shr 16 and 255}.${v shr 8 and 255}.${v and 255}"
    }
}
