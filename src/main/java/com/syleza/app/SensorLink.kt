/*
 * Runs the BLE connection to the sensor entirely on the main thread. start either connects
 * straight to the saved address or scans for five seconds, then saves and connects to the
 * strongest "WT" device. A connect is followed by service discovery and a CCCD write, and the
 * first successful write marks the link up. Notification bytes are parsed on the callback thread,
 * and only parsed samples are posted back. A one-second tick lets StreamWatchdog resubscribe or
 * reconnect when data stops. Failures go to LinkRecovery, whose try count is saved in
 * SharedPreferences with the address, so it carries over between launches.
 */
package com.syleza.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID

/**
 * 传感器 BLE 链路：搜索 → 连接 → 打开 notify → 逐帧 Wt9011.parse。
 * 连不上/断开交给 LinkRecovery 决策，连着却没数据交给 StreamWatchdog；状态只在主线程改。
 */
@SuppressLint("MissingPermission")
class SensorLink(
    private val ctx: Context,
    private val onStatus: (String) -> Unit,
    private val onSample: (Wt9011.Sample) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null on devices without Bluetooth; every use goes through ?., so those calls do nothing.
     */
    private val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * save() writes KEY_ADDR and KEY_FAILS in one apply, so the stored count is written together
     * with the address it belongs to.
     */
    private val prefs = ctx.getSharedPreferences("syleza_prefs", Context.MODE_PRIVATE)
    private val recovery = LinkRecovery()
    private val watchdog = StreamWatchdog()
    private val seen = LinkedHashMap<String, LinkRecovery.Candidate>()   // 本轮搜索见到的设备（按先后）
    /**
     * This is the only live connection; the GATT callbacks compare against it by identity to drop
     * events from connections already closed.
     */
    private var gatt: BluetoothGatt? = null
    private var address: String? = null
    private var up = false               // 本连接段 notify 已开；重订阅不算新连接段

    /**
     * LinkRecovery chooses between a direct connect and a scan from the saved address and the
     * stored failure count; the tick loop starts in both cases.
     */
    fun start() {
        address = prefs.getString(KEY_ADDR, null)
        if (recovery.onStart(address, prefs.getInt(KEY_FAILS, 0)) == LinkRecovery.Action.DIRECT) connect()
        else scan(SEARCHING)
        main.postDelayed(tick, TICK_MS)
    }

    /** onDestroy / 重新配对前：停扫描、停 tick、关 GATT，两个决策器清零。 */
    fun stop() {
        // Clearing every message on main drops the pending tick, scanDone, delayed reconnects and
        // any posted callbacks or samples, so none of them run after stop.
        main.removeCallbacksAndMessages(null)
        adapter?.bluetoothLeScanner?.stopScan(scanCb)
        close(); recovery.reset(); watchdog.reset()
    }

    /** 「传感器配对」：重新搜索附近传感器。 */
    fun pair() { stop(); scan(SEARCHING); main.postDelayed(tick, TICK_MS) }

    private fun scan(msg: String) {
        // seen is cleared so devices from an earlier scan cannot win this one.
        onStatus(msg); seen.clear()
        adapter?.bluetoothLeScanner?.startScan(scanCb)
        // Results collect for SCAN_MS (5 s) and are judged only when scanDone runs.
        main.postDelayed(scanDone, SCAN_MS)
    }

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(type: Int, r: ScanResult) {
            val d = r.device
            // Keyed by address, so repeated adverts from one device keep its first position in the
            // map but update its name and RSSI.
            seen[d.address] = LinkRecovery.Candidate(d.name ?: r.scanRecord?.deviceName ?: "", d.address, r.rssi)
        }
    }

    private val scanDone = Runnable {
        adapter?.bluetoothLeScanner?.stopScan(scanCb)
        // As LinkRecoveryTest shows, only names starting with "WT" count (case-sensitive); the
        // strongest RSSI wins, and on a tie the one seen first wins. Null means nothing matched.
        val best = LinkRecovery.pickBest(seen.values.toList(), "WT")
        // On a match, recovery is told of the new address before save() stores it with
        // recovery.tries, and then the connection starts.
        if (best == null) onStatus(LinkRecovery.noDeviceMessage())
        else { recovery.onNewAddressChosen(); address = best; save(); connect() }
    }

    private fun connect() {
        // Closing first keeps at most one GATT open; a null address leaves nothing connected.
        close()
        val a = address ?: return
        onStatus("正在连接传感器 $a …")
        // autoConnect false makes a direct attempt; the outcome arrives in
        // gattCb.onConnectionStateChange.
        gatt = adapter?.getRemoteDevice(a)?.connectGatt(ctx, false, gattCb)
    }

    /**
     * Resetting up makes the next successful descriptor write count as a new connection segment.
     */
    private fun close() { gatt?.close(); gatt = null; up = false }

    private fun save() = prefs.edit().putString(KEY_ADDR, address).putInt(KEY_FAILS, recovery.tries).apply()

    /** 连接失败或断开：DIRECT 稍后重连同一传感器，SCAN 提示后搜索。 */
    private fun failed() {
        close(); watchdog.reset()
        // onFailed advances the count and save() stores it at once. Per LinkRecoveryTest, from
        // zero stored failures only the first failure retries directly, and after a link up the
        // next failure retries directly again.
        val act = recovery.onFailed(); save()
        if (act == LinkRecovery.Action.DIRECT) {
            onStatus("连接失败 · 正在重连…")
            // This delayed reconnect is posted on main, so stop() cancels it.
            main.postDelayed({ connect() }, LinkRecovery.RETRY_DELAY_MS)
        } else scan(LinkRecovery.fallbackMessage(recovery.everUp, address))
    }

    private fun subscribe(g: BluetoothGatt) {
        val ch = g.getService(UUID.fromString(Wt9011.SERVICE_UUID))?.getCharacteristic(UUID.fromString(Wt9011.NOTIFY_UUID))
        // A missing service, characteristic or CCCD is handled as a connection failure; `return
        // failed()` compiles because both return Unit.
        val d = ch?.getDescriptor(CCCD) ?: return failed()
        // Enabling the notification here only turns on local delivery; the sensor starts sending
        // after the ENABLE_NOTIFICATION_VALUE write to the CCCD succeeds, which onDescriptorWrite
        // reports.
        g.setCharacteristicNotification(ch, true)
        d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        g.writeDescriptor(d)
    }

    private fun linkUp() {
        up = true
        // The watchdog times silence from this moment, and save() stores the count as it stands
        // after onLinkUp.
        recovery.onLinkUp(); watchdog.onLinkUp(SystemClock.uptimeMillis()); save()
        onStatus(StreamWatchdog.messageFor(watchdog.stage))
    }

    // 回调来自 Binder 线程：一律转到主线程，并丢弃已关闭连接的迟到回调。
    private val gattCb = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
            main.post {
                if (g !== gatt) return@post
                // Services are discovered only after a successful connect; any other status or
                // state, including a clean disconnect reported with GATT_SUCCESS, counts as a
                // failure.
                if (status == BluetoothGatt.GATT_SUCCESS && state == BluetoothProfile.STATE_CONNECTED) g.discoverServices()
                else failed()
            }
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) { main.post { if (g === gatt) subscribe(g) } }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            main.post {
                if (g !== gatt) return@post
                // A later successful write, such as a watchdog resubscribe, finds up already true
                // and does not call linkUp again.
                if (status != BluetoothGatt.GATT_SUCCESS) failed() else if (!up) linkUp()
            }
        }
        // Both overloads hand the bytes to rx on the callback thread.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) = rx(value)
        @Deprecated("API 32 及以下走这里")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) = rx(c.value)
    }

    private fun rx(v: ByteArray) {
        // Parsing happens off the main thread; bytes without a complete frame give null and are
        // dropped, so they neither feed the watchdog nor reach onSample.
        val s = Wt9011.parse(v, v.size) ?: return
        main.post { watchdog.onRx(SystemClock.uptimeMillis()); onSample(s) }
    }

    /** 约每秒一次看门狗；阶段变化即显示其文案。 */
    private val tick = object : Runnable {
        override fun run() {
            // Comparing against before sends a status only when the stage changes, not every
            // second.
            val before = watchdog.stage
            when (watchdog.tick(SystemClock.uptimeMillis())) {
                // RESUBSCRIBE rewrites the CCCD on the current GATT, or does nothing when there is
                // none; RECONNECT closes the GATT and reconnects to the same address. Other
                // actions show only through the stage message.
                StreamWatchdog.Action.RESUBSCRIBE -> gatt?.let(::subscribe)
                StreamWatchdog.Action.RECONNECT -> connect()
                else -> {}
            }
            if (watchdog.stage != before) onStatus(StreamWatchdog.messageFor(watchdog.stage))
            // The tick reposts itself; only stop() ends the loop.
            main.postDelayed(this, TICK_MS)
        }
    }

    companion object {
        const val KEY_ADDR = "sensor_addr"
        const val KEY_FAILS = "link_fails"
        const val SCAN_MS = 5_000L
        const val TICK_MS = 1_000L
        const val SEARCHING = "正在搜索附近传感器…"
        /**
         * 0x2902 is the standard Client Characteristic Configuration descriptor, which turns
         * notifications on and off.
         */
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
