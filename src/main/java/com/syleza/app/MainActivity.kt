/*
 * Shows the sensor link status above the most recent swing on a WebView page, and rebuilds the
 * whole page whenever either text changes. SensorLink is created in onCreate but starts only once
 * the Bluetooth permissions are held. Every decoded sample goes to SwingDetector, and a recorded
 * swing re-arms it for the next one. The options menu re-pairs the sensor, forces an update check,
 * or picks the club from a single-choice group whose index goes to the detector.
 */
package com.syleza.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import java.util.Locale

/** 主界面：WebView 显示链路状态与最近一杆；菜单里重新配对、选杆、检查更新。 */
class MainActivity : Activity() {
    private lateinit var web: WebView
    private lateinit var link: SensorLink
    private var status = "正在启动…"
    private var swing = ""
    /**
     * Locale.US keeps the decimal point a dot on every device; with club 0 the result reads like
     * "75.5 mph · 方向 20.0° · Driver".
     */
    private val detector = SwingDetector(onSwing = { mph, dir, club ->
        swing = String.format(Locale.US, "%.1f mph · 方向 %.1f° · %s", mph, dir, SwingDetector.CLUB_NAME[club])
        show()
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById<WebView>(R.id.web)!!
        // 每帧喂给挥杆检测；记下一杆后重新上膛，等下一杆。
        link = SensorLink(this, { status = it; show() }, { if (detector.feed(it)) detector.arm() })
        show()
        // From API 31 scanning and connecting need the two Bluetooth runtime permissions, while
        // older releases require fine location for BLE scans; below API 23 permissions are granted
        // at install, so the link starts at once.
        val need = if (Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                   else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT < 23 || need.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) link.start()
        else requestPermissions(need, 1)
    }

    /**
     * The request code is not checked, and an empty result array, which Android returns when the
     * request is interrupted, counts as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) link.start()
        else { status = "未获得蓝牙权限 · 无法连接传感器"; show() }
    }

    override fun onResume() { super.onResume(); UpdateManager.check(this) }

    override fun onDestroy() { link.stop(); super.onDestroy() }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_PAIR, 0, "传感器配对")
        menu.add(0, MENU_UPDATE, 0, "检查更新")
        // Club items use the ids MENU_CLUB + index in group 1, so the exclusive checkable group
        // acts as one radio set, and the current club is ticked.
        SwingDetector.CLUB_NAME.forEachIndexed { i, name -> menu.add(1, MENU_CLUB + i, 0, name) }
        menu.setGroupCheckable(1, true, true)
        menu.findItem(MENU_CLUB + detector.getClub())?.isChecked = true
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_PAIR -> link.pair()
            MENU_UPDATE -> UpdateManager.check(this, silentWhenLatest = false, force = true)
            else -> { detector.setClub(item.itemId - MENU_CLUB); item.isChecked = true }
        }
        return true
    }

    private fun show() = web.loadDataWithBaseURL(null,
        "<html><body><p>$status</p><h1>$swing</h1></body></html>", "text/html", "utf-8", null)

    companion object {
        const val MENU_PAIR = 1
        const val MENU_UPDATE = 2
        const val MENU_CLUB = 100
    }
}
