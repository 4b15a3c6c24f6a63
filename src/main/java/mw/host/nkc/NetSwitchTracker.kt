/*
 * Tracks which available network is preferred and decides whether a change should trigger. Entry
 * points are serialized on the instance lock. Before armedAtMs the preferred network is only
 * synced. After that, a trigger happens only when a preferred network first appears or the current
 * one is lost.
 */
package mw.host.nkc

/**
 * 底层(非 VPN)网络**首选网络**追踪 + "仅首选真正变化才触发"判定。
 *
 * 不碰任何 Android 类: [N] 由调用方给定, [onAvailable]/[onLost]
 * 返回 true = 本次应触发, 调用方才把搬迁投到后台.
 *
 * 线程安全: 同一把锁串行化各入口.
 */
class NetSwitchTracker<N>(private val armedAtMs: Long) {
    /** 当前首选的底层网络. null = 没有任何可用底层网络. */
    private var current: N? = null

    /** 现存可用网络 → 档位(越小越优), 参与"推举谁做首选"的比较. */
    private val avail = LinkedHashMap<N, Int>()

    /**
     * Lowest rank wins; on a tie minByOrNull keeps the earliest-inserted entry, so two rank-0
     * networks pick the one added first.
     */
    private fun best(): N? = avail.minByOrNull { it.value }?.key

    /**
     * 一张底层网络可用. 应触发 → true (调用方据此 kick). [nowMs] = 现在时刻(ms).
     *
     * 两条语义:
     *  - 武装期 (nowMs < armedAtMs): 只同步首选、不触发.
     *  - 武装后: 仅当此前没有首选、现在推举出首选时才触发; 已有首选时首选不变、不触发.
     */
    @Synchronized
    fun onAvailable(n: N, nowMs: Long, rank: Int = RANK_OTHER): Boolean {
        avail[n] = rank
        return settle(nowMs)
    }

    /** 某张网的档位变了: 只更新备选集里已有网络的档位, 不触发 kick, 让之后的 best() 按新档位选. */
    @Synchronized
    fun onRank(n: N, rank: Int, nowMs: Long) {
        if (n in avail) { avail[n] = rank; settle(nowMs) }
    }

    private fun settle(nowMs: Long): Boolean {
        if (nowMs < armedAtMs) { current = best(); return false }   // 武装期: 只同步不触发
        val c = current
        if (c == null) { current = best(); return current != null }  // 尚无首选: 推举, 有首选就报
        // An existing preferred network stays until it is lost: cellular followed by Wi-Fi keeps
        // cellular and returns false.
        return false    // 首选没变: 不管别的网谁先来
    }

    /** 一张底层网络丢失. 丢的若是首选 → 现存备选里推举新首选; 且已过武装期 → true (调用方据此 kick). */
    @Synchronized
    fun onLost(n: N, nowMs: Long): Boolean {
        avail.remove(n)
        val was = n == current
        if (was) current = best()
        // Losing the last network leaves current null but still returns true when armed; the next
        // onAvailable then triggers again.
        return was && nowMs >= armedAtMs
    }

    /** 当前首选底层网络. null = 无. */
    @Synchronized fun currentNetwork(): N? = current

    companion object {
        /** 档位: 越小越优. */
        const val RANK_WIFI = 0
        const val RANK_CELLULAR = 1
        const val RANK_OTHER = 2
    }
}
