/*
 * Stand-in for the tun device: Robolectric has no shadow for VpnService.Builder, whose establish()
 * needs the system's VPN manager. This shadow keeps what the service configures (address, routes,
 * DNS, families let past) and hands out a descriptor backed by a temporary file; its detachFd gives
 * a number that the core's stand-in closes through close().
 */
package mw.host.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /** One tun interface as the service configured it. */
    class Tun {
        var session = ""; var mtu = 0; var address = ""
        val routes = mutableListOf<String>(); val dns = mutableListOf<String>(); val families = mutableListOf<Int>()
        @Volatile var open = false
    }

    private class TunFd(inner: ParcelFileDescriptor, private val fd: Int) : ParcelFileDescriptor(inner) {
        override fun detachFd(): Int = fd
    }

    @RealObject private lateinit var builder: VpnService.Builder
    private val tun = Tun()

    @Implementation fun setSession(session: String): VpnService.Builder { tun.session = session; return builder }
    @Implementation fun setMtu(mtu: Int): VpnService.Builder { tun.mtu = mtu; return builder }
    @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder { tun.address = "$address/$prefixLength"; return builder }
    @Implementation fun addRoute(address: String, prefixLength: Int): VpnService.Builder { tun.routes.add("$address/$prefixLength"); return builder }
    @Implementation fun addDnsServer(address: String): VpnService.Builder { tun.dns.add(address); return builder }
    @Implementation fun allowFamily(family: Int): VpnService.Builder { tun.families.add(family); return builder }

    @Implementation fun establish(): ParcelFileDescriptor {
        val file = File.createTempFile("tun", null).apply { deleteOnExit() }
        val fd = nextFd.getAndIncrement()
        tun.open = true
        opened[fd] = tun to ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        last = tun
        return TunFd(opened[fd]!!.second, fd)
    }

    companion object {
        private val nextFd = AtomicInteger(100)
        private val opened = ConcurrentHashMap<Int, Pair<Tun, ParcelFileDescriptor>>()
        /** The tun interface established last. */
        @Volatile @JvmStatic var last: Tun? = null
            private set

        /** Closes a detached fd, as the engine does when its tunnel ends. */
        @JvmStatic fun close(fd: Int) {
            // Robolectric's close ends by reflecting on FileDescriptor.fd, which Java 17 refuses; the
            // descriptor's CloseGuard is released before that, so the failure is dropped.
            opened.remove(fd)?.let { (tun, pfd) -> tun.open = false; runCatching { pfd.close() } }
        }

        @Resetter @JvmStatic fun reset() { opened.clear(); last = null }
    }
}
