package com.syleza.app

/**
 * 传感器数据流看门狗：BLE 链路“连接正常”，传感器却不再吐出完整有效包时，分级自愈。
 * 调用方定期 tick(nowMs)；若当前连接段开始后的 [warnMs] 内没有收到“完整有效 20B 包”：
 *   1) 先重订阅 notify；
 *   2) 沉默超过 [reconnectMs] 再主动 reconnect() 一次；
 *   3) reconnect 次数用完或沉默超过 [abandonMs] 则放弃，要求用户干预。
 * 注意：此处“有效包”不是“收到字节”，而是解析成功的完整 WT9011 帧（0x55 0x61 + 20 字节）。
 *
 * 纯逻辑、时间由调用方传入，便于单测验证 stage / action 切换。
 */
class StreamWatchdog(
    /** 中等告警：未读到完整包超过该 ms 就先重订阅一次。 */
    private val warnMs: Long = WARN_MS,
    /** 进一步沉默：未读到完整包超过该 ms 就主动 reconnect()。 */
    private val reconnectMs: Long = RECONNECT_MS,
    /** 彻底放弃：未读到完整包超过该 ms 标 stage=3，要求用户干预。 */
    private val abandonMs: Long = ABANDON_MS,
    /** 每个连接会话最多自动 reconnect 次数；恢复或 reset() 后计数清零。 */
    private val maxReconnectTries: Int = MAX_RECONNECT_TRIES,
) {
    enum class Action { NONE, RESUBSCRIBE, RECONNECT, GIVEUP, RECOVERED }

    companion object {
        const val STAGE_OK = 0
        const val STAGE_RESUBSCRIBE = 1
        const val STAGE_RECONNECT = 2
        const val STAGE_GIVEUP = 3

        const val WARN_MS = 3_000L
        const val RECONNECT_MS = 10_000L
        const val ABANDON_MS = 30_000L
        const val MAX_RECONNECT_TRIES = 2

        /** 状态→告警文案。 */
        fun messageFor(stage: Int): String = when (stage) {
            STAGE_RESUBSCRIBE -> "传感器无数据 · 正在重试…"
            STAGE_RECONNECT -> "传感器无数据 · 正在重连…"
            STAGE_GIVEUP -> "传感器无数据 · 请检查传感器电源，或用「传感器配对」重新连接"
            else -> "传感器已恢复 · 请挥杆"
        }
    }

    private var lastRxAt: Long = 0L      // 最后一次“完整有效 IMU 包”的时间（ms）；
                                         // 不是 BLE notify 字节。它避免把断串/噪声误判成“链路正常”。
    private var linkUpAt: Long = 0L      // 最近一次传感器激活 notify 成功的时间；没有它就不做守护。
    private var resubscribed = false
    private var reconnecting = false
    var stage: Int = STAGE_OK            // 当前阶段；UI 经 [messageFor] 取文案。
        private set
    var reconnectTries = 0               // 当前连接段累计尝试的主动 reconnect 次数，用于诊断/上限。
        private set

    /**
     * A link-up reported at nowMs 0 leaves the watchdog inactive, because 0 also serves as the
     * not-started marker.
     */
    private val started: Boolean get() = linkUpAt > 0L

    /**
     * 传感器激活 notify 成功时调用。清除重订阅/重连标记并重新计时；若此前已放弃，则回到重订阅阶段。
     */
    fun onLinkUp(nowMs: Long) {
        linkUpAt = nowMs
        resubscribed = false
        reconnecting = false
        // reconnectTries is not cleared here. A session that already used up its reconnects gets
        // GIVEUP again on the next silence, and only recovery or reset() clears the count.
        if (stage == STAGE_GIVEUP) stage = STAGE_RESUBSCRIBE
    }

    /** 收到传感器完整有效包时刷新。 */
    fun onRx(nowMs: Long) {
        lastRxAt = nowMs
    }

    /** 主动断开 / 不再期望传感器在线时清空，避免误标 stage。 */
    fun reset() {
        stage = STAGE_OK
        reconnectTries = 0
        lastRxAt = 0L
        linkUpAt = 0L
    }

    /**
     * A packet counts only if it arrived at or after the latest link-up. One left over from an
     * earlier link segment does not.
     */
    fun hasRx(): Boolean = started && lastRxAt >= linkUpAt && lastRxAt > 0L

    /**
     * Silence is measured from the later of last packet and link-up. E.g. link-up 1000, last
     * packet 500, now 4500 gives idle 3500, past the 3000 ms warning.
     */
    fun idleMs(nowMs: Long): Long =
        if (!started) 0L else nowMs - maxOf(lastRxAt, linkUpAt)

    /**
     * 定期调用，决定是否要触发恢复动作。
     * 调用方据返回值执行对应动作；看门狗只告知“该做啥”，不直接访问服务。
     */
    fun tick(nowMs: Long): Action {
        if (!started) return Action.NONE
        val idle = idleMs(nowMs)
        val haveRx = hasRx()
        if (idle < warnMs) {
            if (stage == STAGE_OK) return Action.NONE
            // 没收过完整 IMU 包前不要用“BLE 链路刚重连”宣告恢复；否则 UI 会反复闪
            // “传感器已恢复 → 传感器无数据”。
            if (!haveRx) return Action.NONE
            stage = STAGE_OK
            reconnectTries = 0
            resubscribed = false; reconnecting = false
            return Action.RECOVERED
        }
        // 已超时放弃或 reconnect 用完 → 停止主动 reconnect，交由用户干预；只返一次 GIVEUP 避免重复提示。
        if (reconnectTries >= maxReconnectTries || idle >= abandonMs) {
            if (stage == STAGE_GIVEUP) return Action.NONE
            stage = STAGE_GIVEUP
            return Action.GIVEUP
        }
        if (idle >= reconnectMs) {
            // Only one reconnect is issued per link segment; onLinkUp clears the flag so the next
            // segment may try again. With defaults, link-up at 1000 and no packets: tick at 4000
            // gives RESUBSCRIBE, at 11000 RECONNECT, at 31000 GIVEUP.
            if (reconnecting) return Action.NONE
            stage = STAGE_RECONNECT
            reconnecting = true
            reconnectTries++
            return Action.RECONNECT
        }
        if (resubscribed) return Action.NONE      // 本连接段已 resubscribe 过一次，等进入 reconnect 阶段再触发
        stage = STAGE_RESUBSCRIBE
        resubscribed = true
        return Action.RESUBSCRIBE
    }
}
