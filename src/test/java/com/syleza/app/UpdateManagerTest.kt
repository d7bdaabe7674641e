/*
 * Runs the in-app update through MainActivity against a local HttpServer, which serves byte arrays
 * from routes by request path and answers 404 otherwise. Before each test, UpdateManager's private
 * check-throttle fields are reset by reflection so onResume fetches the manifest again. Each test
 * writes one or more version.json manifests, launches the activity and waits for dialogs. Waiting
 * polls in real time while idling the main looper, because the HTTP exchanges happen in real time,
 * not in looper time.
 */
package com.syleza.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** 从 MainActivity 走升级：清单与安装包由本机的测试服务器提供。 */
@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val routes = HashMap<String, ByteArray>()
    /**
     * Port 0 takes a free port, and base reads it back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = routes[ex.requestURI.path]
            // A length of -1 tells HttpServer that no body follows the 404.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * 120 000 bytes cycling through 0..250, so a truncated or reordered download fails the byte
     * comparison.
     */
    private val apk = ByteArray(120_000) { (it % 251).toByte() }
    private val apkFile = File(app.filesDir, "updates/syleza-update.apk")
    private lateinit var act: MainActivity

    @Before fun setUp() {
        // 每个测试都当作刚启动的进程：清掉上次检查的记录，onResume 才会真去拉清单
        UpdateManager::class.java.getDeclaredField("checked").apply { isAccessible = true }.setBoolean(null, false)
        UpdateManager::class.java.getDeclaredField("lastCheckMs").apply { isAccessible = true }.setLong(null, 0L)
        UpdateManager.MANIFEST_URLS = listOf("$base/a/apk/version.json")
        routes["/apk/app.apk"] = apk
    }

    @After fun tearDown() = server.stop(0)

    private fun manifest(code: String, extra: String = "", path: String = "/a/apk/version.json") {
        // versionName is 1.9.<code>, so the dialog shows, for example, v1.9.53; extra appends
        // fields such as sha256 or minVersionCode.
        routes[path] = """{"versionCode":$code,"versionName":"1.9.$code","url":"apk/app.apk"$extra}""".toByteArray()
    }
    /**
     * Lowercase hex of the SHA-256 digest.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    private fun launch() { act = Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "等不到：$what" }
            Thread.sleep(20)
        }
    }
    private fun dialog(title: String): AlertDialog {
        // Dialogs pile up, so only the newest is checked for the title.
        waitFor(title) { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == title } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }
    private fun upgrade() = dialog("发现新版本").getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    @Test fun newerVersionIsDownloadedVerifiedAndHandedToInstaller() {
        // Version 49 gets "already latest" below, so 50 counts as newer.
        manifest("50", ""","sha256":"${sha(apk)}"""")
        launch()
        upgrade()
        // While installs from this app are not allowed, the first attempt stops at the
        // install-permission dialog; once that is granted, a forced check from the menu offers the
        // update again.
        dialog("需要安装权限")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(act).clickMenuItem(MainActivity.MENU_UPDATE)
        upgrade()
        // The installer must get ACTION_VIEW with the APK MIME type on the FileProvider URI, and
        // the saved file must equal the served bytes.
        waitFor("安装器") { shadowOf(act).peekNextStartedActivity() != null }
        val i = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content://com.syleza.app.fileprovider/updates/syleza-update.apk", i.data.toString())
        assertArrayEquals(apk, apkFile.readBytes())
    }

    @Test fun digestMismatchFailsAndDropsFile() {
        // The digest does not match the served APK, so the download is rejected and the file
        // removed.
        manifest("50", ""","sha256":"${"0".repeat(64)}"""")
        launch()
        upgrade()
        dialog("升级失败")
        assertFalse(apkFile.exists())
    }

    @Test fun highestValidChannelWins() {
        UpdateManager.MANIFEST_URLS = listOf("a", "b", "c").map { "$base/$it/apk/version.json" }
        // The non-numeric versionCode makes channel a invalid; of the rest, 53 beats 51.
        manifest("\"x\"", path = "/a/apk/version.json")
        manifest("51", path = "/b/apk/version.json")
        manifest("53", path = "/c/apk/version.json")
        launch()
        assertTrue(shadowOf(dialog("发现新版本")).message.contains("v1.9.53"))
    }

    @Test fun minVersionAboveLocalCannotBePostponed() {
        // minVersionCode 50 is above the installed version, so the update is forced: the dialog is
        // not cancelable and has no postpone button.
        manifest("50", ""","minVersionCode":50""")
        launch()
        val d = dialog("需要更新")
        assertFalse(shadowOf(d).isCancelable)
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
    }

    @Test fun sameVersionFromMenuSaysLatest() {
        manifest("49")
        launch()
        // The menu check runs with force and without silence, so an up-to-date result shows a
        // dialog.
        shadowOf(act).clickMenuItem(MainActivity.MENU_UPDATE)
        dialog("已是最新版本")
    }
}
