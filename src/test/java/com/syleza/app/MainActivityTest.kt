/*
 * Runs MainActivity under Robolectric with the test acting as the sensor. Scan results are seeded
 * on the shadow scanner before launch, connection and service discovery are simulated on the
 * shadow device, and notification frames go straight into the registered GATT callback. The main
 * looper is advanced by hand, so the scan window, retry delay and watchdog ticks pass in virtual
 * time. Assertions read the page last loaded into the WebView, the saved preferences and the GATT
 * objects created for each address.
 */
package com.syleza.app

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** 从 MainActivity 启动，测试扮演 WT9011：扫描结果、GATT 回调、notify 数据。 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var act: MainActivity
    private lateinit var ch: BluetoothGattCharacteristic

    @Before fun setUp() {
        UpdateManager.MANIFEST_URLS = listOf("http://127.0.0.1:9/apk/version.json")   // 本机不可达端口，不访问外网
        // These permissions are granted up front, so on API 31+, where they are the ones checked,
        // onCreate starts the link without asking.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        adapter.enable()
    }

    private fun seen(addr: String, name: String, rssi: Int) {
        val d = adapter.getRemoteDevice(addr)
        shadowOf(d).setName(name)
        // The scan record is null, so SensorLink takes the name from the shadow device.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(d, null, rssi, 0L))
    }

    private fun launch() { act = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * This is the data of the latest show() call.
     */
    private fun page() = shadowOf(act.findViewById<WebView>(R.id.web)).lastLoadDataWithBaseURL.data
    private fun gatts(addr: String) = shadowOf(adapter.getRemoteDevice(addr)).bluetoothGatts

    /** 传感器接受连接：有 WT9011 服务，连上，notify 描述符写成功。 */
    private fun accept(addr: String): BluetoothGatt {
        // Each connect() creates a new GATT, so the last one is the connection SensorLink is
        // tracking.
        val g = gatts(addr).last()
        val svc = BluetoothGattService(UUID.fromString(Wt9011.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        ch = BluetoothGattCharacteristic(UUID.fromString(Wt9011.NOTIFY_UUID), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        ch.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        svc.addCharacteristic(ch)
        shadowOf(g).addDiscoverableService(svc)
        // The connect triggers discovery, which finds svc, and then the CCCD write; idle() runs
        // the posted callbacks through to linkUp.
        shadowOf(adapter.getRemoteDevice(addr)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        looper.idle()
        return g
    }

    /**
     * Advances both wall-clock time and looper time by ms.
     */
    private fun pause(ms: Long) { Thread.sleep(ms); looper.idleFor(Duration.ofMillis(ms)) }

    /** 绕 z 轴 dps 的一帧（其余轴为 0）。 */
    private fun frame(dps: Int): ByteArray {
        // Full scale is ±2000 dps = 32768 counts, so 1500 dps gives 24576. It is written
        // little-endian at bytes 12–13, the z gyro after the 2-byte header and five 16-bit fields.
        val raw = dps * 32768 / 2000
        return ByteArray(20).also { it[0] = 0x55; it[1] = 0x61; it[12] = raw.toByte(); it[13] = (raw shr 8).toByte() }
    }

    private fun swing(g: BluetoothGatt, peakDps: Int) {
        val cb = shadowOf(g).gattCallback
        // Thirty frames at peak rate 10 ms apart form the arc, then three zero-rate frames 100 ms
        // apart end it.
        repeat(30) { cb.onCharacteristicChanged(g, ch, frame(peakDps)); pause(10) }
        repeat(3) { cb.onCharacteristicChanged(g, ch, frame(0)); pause(100) }
    }

    @Test fun strongestWtSensorIsFoundAndEachSwingShowsOnThePage() {
        seen("00:11:22:33:44:01", "WT901BLE68", -70)
        seen("00:11:22:33:44:02", "Phone", -40)
        seen("00:11:22:33:44:03", "WT901BLE12", -80)
        launch()
        // Advancing SCAN_MS runs scanDone, which connects only to the strongest WT device, so
        // neither the stronger Phone nor the weaker WT gets a GATT.
        looper.idleFor(Duration.ofMillis(SensorLink.SCAN_MS))
        assertTrue(gatts("00:11:22:33:44:02").isEmpty() && gatts("00:11:22:33:44:03").isEmpty())
        val g = accept("00:11:22:33:44:01")
        assertTrue(page().contains(StreamWatchdog.messageFor(StreamWatchdog.STAGE_OK)))
        val prefs = app.getSharedPreferences("syleza_prefs", Context.MODE_PRIVATE)
        assertEquals("00:11:22:33:44:01", prefs.getString(SensorLink.KEY_ADDR, null))

        shadowOf(act).clickMenuItem(MainActivity.MENU_CLUB)            // Driver：半径 1.29 m
        swing(g, 1500)
        // 1500 dps × π/180 = 26.18 rad/s, × 1.29 m = 33.77 m/s, × 2.23694 = 75.55, which prints as
        // 75.5.
        assertTrue(page(), page().contains("75.5 mph · 方向 20.0° · Driver"))
        // This swing counts only because onSample re-armed the detector after the first one; 1000
        // dps gives 50.4 mph the same way.
        swing(g, 1000)
        assertTrue(page(), page().contains("50.4 mph"))
    }

    @Test fun noMatchingSensorShowsNoDeviceMessage() {
        seen("00:11:22:33:44:05", "Phone", -40)
        launch()
        looper.idleFor(Duration.ofMillis(SensorLink.SCAN_MS))
        assertTrue(page().contains(LinkRecovery.noDeviceMessage()))
    }

    @Test fun droppedLinkRetriesDirectThenSearches() {
        val addr = "00:11:22:33:44:06"
        app.getSharedPreferences("syleza_prefs", Context.MODE_PRIVATE).edit().putString(SensorLink.KEY_ADDR, addr).commit()
        launch()
        assertEquals(1, gatts(addr).size)                           // 记忆的地址：直接连
        accept(addr)
        val dev = shadowOf(adapter.getRemoteDevice(addr))
        // A disconnect reported with GATT_SUCCESS still counts as a failure; because the link had
        // come up, the same address is retried after RETRY_DELAY_MS, which creates a second GATT.
        dev.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        looper.idleFor(Duration.ofMillis(LinkRecovery.RETRY_DELAY_MS))
        assertEquals(2, gatts(addr).size)
        // A non-success status on the reconnect is the next failure, and this one falls back to
        // scanning with the "was connected" message.
        dev.simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        looper.idle()
        assertTrue(page().contains(LinkRecovery.fallbackMessage(true, addr)))
        // Exactly one registered callback shows the fallback scan started once.
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
    }

    @Test fun silentLinkTurnsNotifyOnAgain() {
        seen("00:11:22:33:44:07", "WT901BLE", -60)
        launch()
        looper.idleFor(Duration.ofMillis(SensorLink.SCAN_MS))
        accept("00:11:22:33:44:07")
        val cccd = ch.descriptors[0]
        cccd.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        // In StreamWatchdogTest, 3 s of silence after link up triggers RESUBSCRIBE, so 4 s of
        // ticks is enough to rewrite the CCCD.
        looper.idleFor(Duration.ofMillis(4000))
        // The value set back to ENABLE shows that subscribe ran again on the live GATT.
        assertTrue(cccd.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
        assertTrue(page().contains(StreamWatchdog.messageFor(StreamWatchdog.STAGE_RESUBSCRIBE)))
    }
}
