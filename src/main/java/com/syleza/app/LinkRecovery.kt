/*
 * Tracks recovery after a sensor link drops and decides whether the next step is a direct
 * reconnect to the remembered address or a scan for nearby sensors. Callers begin a session with
 * onStart, then report each failure through onFailed and each success through onLinkUp. The
 * failure counter and the scanning flag are shared by all these calls.
 */
package com.syleza.app

/** 链路断开后的自愈决策（纯逻辑，无 Android 依赖，可单测）。
 *  断开后自动 连接 1–2 次，连不上 → 搜索附近传感器；连上后由
 *  onLinkUp() 清零失败计数。 */
class LinkRecovery(private val maxDirectTries: Int = MAX_DIRECT_TRIES) {
    enum class Action { NONE, DIRECT, SCAN }

    var tries = 0; private set
    /** 本次会话中是否连上过（用于区分首次连不上 vs 曾经连上后断开——文案用） */
    var everUp = false; private set
    /** 当前是否处于「搜索附近传感器」模式 */
    var scanning = false; private set

    /** 会话开始时调用：决定本次怎么连 */
    fun onStart(remembered: String?, failsFromPrefs: Int): Action {
        everUp = false
        // A negative stored count is treated as 0; a stored count of 2 with the default limit goes
        // straight to SCAN.
        tries = if (failsFromPrefs < 0) 0 else failsFromPrefs
        return if (!remembered.isNullOrBlank() && tries < maxDirectTries) {
            scanning = false; Action.DIRECT
        } else {
            scanning = true; Action.SCAN
        }
    }

    fun onLinkUp() { tries = 0; everUp = true; scanning = false }

    /** 一次连接失败后调用：DIRECT 可重连 / SCAN 应启动附近搜索 */
    fun onFailed(): Action {
        // With the default limit of 2, the first failure gives 1 and DIRECT, the second gives 2
        // and SCAN, and every later failure stays SCAN.
        tries++
        return if (tries >= maxDirectTries) { scanning = true; Action.SCAN }
        else { scanning = false; Action.DIRECT }
    }

    /** 搜索命中新地址并确定接管后调用：清零并退出搜索模式 */
    fun onNewAddressChosen() { tries = 0; scanning = false }

    /** 会话结束时清理 */
    fun reset() { tries = 0; everUp = false; scanning = false }

    data class Candidate(val name: String, val address: String, val rssi: Int)

    companion object {
        const val MAX_DIRECT_TRIES = 2
        const val RETRY_DELAY_MS = 3000L

        /** 在候选里挑应接管的传感器：仅匹配 名称前缀、取信号最强。
         *  同信号取列表中第一个。 */
        fun pickBest(candidates: List<Candidate>, prefix: String): String? =
            candidates.filter { it.name.startsWith(prefix, ignoreCase = true) }
                .maxByOrNull { it.rssi }?.address

        /**
         * Only everUp selects the wording: it separates a link that was up earlier from one that
         * never connected.
         */
        fun fallbackMessage(everUp: Boolean, remembered: String?): String =
            if (everUp) "连接断开 · 正在搜索附近传感器…"
            else "记忆的传感器不可用 · 正在搜索附近传感器…"

        fun noDeviceMessage(): String =
            "未找到传感器 · 请确认传感器已开机并靠近盒子（可用「传感器配对」重新搜索）"
    }
}
