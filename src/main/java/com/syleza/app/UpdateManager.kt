/*
 * Probes a list of JSON update manifests on one background thread and keeps the valid one with the
 * highest versionCode. If that code is above the build's own, it posts a callback and a dialog to
 * the main thread. Accepting the dialog downloads the package into the app's files directory on
 * the same thread, checks its size and optional SHA-256, and opens the system installer through a
 * FileProvider URI. Shared state is the last check time and periodic flag held in this object,
 * plus the snoozed version and snooze time kept in a private prefs file.
 */
package com.syleza.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * ══════════════════════════════════════════════════════
 * UpdateManager — 多通道自动升级
 * ══════════════════════════════════════════════════════
 * 全部逻辑集中在这里。增删通道只改 MANIFEST_URLS。
 *
 * 流程：
 *   check() → 依次探测 MANIFEST_URLS，取 versionCode 最大的有效清单（全部不可达→记录日志后跳过）
 *   → versionCode 比本地高 → 主线程弹框（必需版不可取消/普通版可稍后）
 *   → 用户点「立即升级」→ 后台下载 APK → sha256 校验 → FileProvider → 系统安装器
 *   → 未授予「允许安装未知应用」→ 引导授权。
 *
 * 定时复检：首次 check 后，后台每 6h 循环一次。
 * 检查与下载中的异常都记录日志后吞掉。
 */
object UpdateManager {

    private const val TAG = "SyleZaUpdate"

    // 清单路径 /apk/version.json；按顺序探测。internal var：测试把它指向本机服务器。
    internal var MANIFEST_URLS = listOf(
        "https://en.appsite.example/apk/version.json",
        "https://www.appsite.example/apk/version.json"
    )

    private const val APK_NAME = "syleza-update.apk"
    private const val PERIODIC_MS = 6L * 60 * 60 * 1000       // 后台周期复检 6 小时
    private const val SNOOZE_MS = 12L * 60 * 60 * 1000        // 点「稍后」后静默 12 小时
    /**
     * Versions are compared only by this integer; versionName is used only for display.
     */
    private const val LOCAL_VERSION_CODE = BuildConfig.VERSION_CODE  // 本地版本号（v1.9.27）

    private var checked = false
    private var lastCheckMs = 0L                        // 最近一次真正拉取清单的时间
    private const val MIN_CHECK_GAP_MS = 30L * 60 * 1000  // 两次拉取清单最小间隔 30 分钟
    private var periodicStarted = false
    /**
     * One thread runs fetches, periodic checks and downloads in order, so a download queued while
     * a check runs waits for that check to finish.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Every dialog, the callback and the periodic timer go through this main-thread handler.
     */
    private val ui = Handler(Looper.getMainLooper())

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("syleza_prefs", Context.MODE_PRIVATE)

    // 发现新版本时在主线程回调（云端版本号, 版本名）
    var onUpdateAvailable: ((cloudCode: Int, versionName: String) -> Unit)? = null

    /** onCreate / onResume 都可调；force=true 时不受最小间隔与「稍后」期限制。 */
    fun check(ctx: Context, silentWhenLatest: Boolean = true, force: Boolean = false) {
        if (checked && !force && lastCheckMs == 0L) return   // 已检查过但无检查时间记录时直接返回
        val now = System.currentTimeMillis()
        // Example: a check at 10:00 then onResume at 10:20 is skipped (20 min < 30), while one at
        // 10:31 goes through; force=true bypasses the gap.
        if (!force) {
            // 非强制：距上次真正拉取清单超过 30 分钟才放行
            if (lastCheckMs != 0L && now - lastCheckMs < MIN_CHECK_GAP_MS) {
                log("距上次检查不足 30min，跳过"); return
            }
        }
        checked = true
        // Recorded before the background fetch runs, so a check whose sources all fail still
        // counts toward the 30-minute gap.
        lastCheckMs = now
        startPeriodic(ctx)                              // 首次 check 时一并拉起后台周期复检
        io.execute { doCheck(ctx, silentWhenLatest, force) }
    }

    /** 后台周期复检：每 6 小时自检一次清单，进程活着就跑。 */
    private fun startPeriodic(ctx: Context) {
        if (periodicStarted) return
        periodicStarted = true
        // The repeating runnable holds the application context, so prompt and toastDialog, which
        // need an Activity, return early for periodic checks and only onUpdateAvailable reaches
        // the app.
        val app = ctx.applicationContext
        val tick = object : Runnable {
            override fun run() {
                // force=true makes these checks ignore the snooze window; the runnable then
                // re-posts itself, so it repeats every PERIODIC_MS and nothing here removes it.
                io.execute { doCheck(app, silentWhenLatest = true, force = true) }
                ui.postDelayed(this, PERIODIC_MS)
            }
        }
        ui.postDelayed(tick, PERIODIC_MS)   // 首次 6h 后再自检
        log("已启动定时复检：每 6h")
    }

    // ── 内部 ────────────────────────────────────────────
    private data class Manifest(val code: Int, val name: String, val url: String,
                                val notes: String, val sha: String, val minCode: Int, val from: String)

    /** 拉取并解析单条清单；不可达、解析失败或 versionCode 非法时返回 null。 */
    private fun fetchManifest(urlStr: String): Manifest? {
        /**
         * Uses an 8-second connect and read timeout; a thrown error, such as a timeout or a
         * refused redirect, is logged and this source is skipped.
         */
        val t: String? = try {
            httpGet(urlStr, 8000)
        } catch (e: Exception) { log("通道不可用 $urlStr → ${e.message}"); return null }
        /**
         * A null body means a non-2xx status, which httpGet has already logged.
         */
        if (t == null) return null
        return try {
            val obj = JSONObject(t)
            // A missing or non-numeric versionCode becomes 0 and is rejected; other fields default
            // to empty or 0, so a manifest without minVersionCode never forces an update.
            val code = obj.optInt("versionCode", 0)
            if (code <= 0) { log("通道清单非法（versionCode=$code）$urlStr"); return null }
            Manifest(
                code = code,
                name = obj.optString("versionName", ""),
                url = obj.optString("url", ""),
                notes = obj.optString("notes", ""),
                sha = obj.optString("sha256", ""),
                minCode = obj.optInt("minVersionCode", 0),
                from = urlStr
            )
        } catch (e: Exception) { log("通道清单解析失败 $urlStr → ${e.message}"); null }
    }

    private fun doCheck(ctx: Context, silentWhenLatest: Boolean, force: Boolean) {
        try {
            // 1) 逐源拉清单 → 取"有效且 code 最大"者；坏源跳过不阻断，全挂则记录日志后返回。
            val report = StringBuilder()
            var manifest: Manifest? = null
            // Sources are tried in list order and a tie keeps the first: codes 120 and 121 pick
            // the second, while 121 and 121 keep the first.
            for (url in MANIFEST_URLS) {
                val m = fetchManifest(url)
                // The report gets one host=code or host=✗ entry per source for the summary log
                // line.
                if (m == null) { report.append(" ").append(hostOf(url)).append("=✗"); continue }
                report.append(" ").append(hostOf(url)).append("=").append(m.code)
                if (manifest == null || m.code > manifest!!.code) manifest = m
            }
            if (manifest == null) {
                log("检查更新失败：${MANIFEST_URLS.size} 条通道全部不可达 →$report")
                return
            }
            val cloudCode = manifest!!.code
            log("清单来源: ${manifest!!.from} | versionCode=$cloudCode | 探测:$report")
            // 2) 无新版 → 静默或提示
            if (cloudCode <= LOCAL_VERSION_CODE) {
                // Only a check with silentWhenLatest=false shows this dialog, and only when ctx is
                // an Activity.
                if (!silentWhenLatest) ui.post { toastDialog(ctx, "已是最新版本", "当前 v1.9.27") }
                log("已是最新：cloud=$cloudCode local=$LOCAL_VERSION_CODE"); return
            }
            // 3) 非强制检查时，若该版本仍处于「稍后」期则静默跳过
            val p = prefs(ctx)
            // The snooze matches only the exact version snoozed: with skip_code 120 and a cloud
            // code of 121, the dialog shows again. skip_at defaults to 0, so with no stored time
            // the window has long passed.
            if (!force && p.getInt("skip_code", -1) == cloudCode &&
                System.currentTimeMillis() - p.getLong("skip_at", 0L) < SNOOZE_MS) {
                log("版本 $cloudCode 处于稍后期，静默跳过"); return
            }
            log("发现新版本 cloud=$cloudCode/${manifest!!.name} local=$LOCAL_VERSION_CODE")
            // 4) 先通知回调，再弹窗。
            val base = baseOf(manifest!!.from)
            // Both posts run on the main thread in this order, so the callback runs before the
            // dialog is built.
            ui.post { onUpdateAvailable?.invoke(cloudCode, manifest!!.name) }
            // Example: local 100 and minVersionCode 110 give a forced dialog with no snooze
            // button.
            ui.post { prompt(ctx, cloudCode, manifest!!.name, manifest!!.url, manifest!!.notes, manifest!!.sha,
                             forced = LOCAL_VERSION_CODE < manifest!!.minCode, base = base) }
        } catch (e: Exception) {
            log("检查更新异常：${e.message}")
        }
    }

    private fun prompt(ctx: Context, code: Int, name: String, url: String, notes: String,
                       sha: String, forced: Boolean, base: String) {
        // Only an Activity can host the dialog, and a finishing or destroyed one is skipped.
        val act = ctx as? Activity ?: return
        if (act.isFinishing || act.isDestroyed) return
        val msg = StringBuilder().apply {
            append("新版 v${name}（当前 v1.9.27）\n")
            if (notes.isNotBlank()) append("\n").append(notes).append("\n")
            if (forced) append("\n本次为必需更新，请立即升级。")
        }
        val b = AlertDialog.Builder(act)
            .setTitle(if (forced) "需要更新" else "发现新版本")
            .setMessage(msg.toString())
            .setCancelable(!forced)
            .setPositiveButton("立即升级") { _, _ -> download(ctx, url, code, sha, base) }
        // Snoozing stores the version and time read by doCheck; the forced dialog has no snooze
        // button and cannot be cancelled with back or an outside touch.
        if (!forced) b.setNegativeButton("稍后") { d, _ ->
            prefs(ctx).edit().putInt("skip_code", code).putLong("skip_at", System.currentTimeMillis()).apply()
            d.dismiss()
        }
        val dlg = b.create()
        dlg.setCanceledOnTouchOutside(false)
        dlg.show()
    }

    private fun download(ctx: Context, url: String, code: Int, sha: String, base: String) {
        // This notice shows at once, but the work below starts only after any check still queued
        // on io.
        ui.post { toastDialog(ctx, "正在下载更新", "v$code 下载中…完成后自动安装") }
        io.execute {
            try {
                val dir = File(ctx.filesDir, "updates"); dir.mkdirs()
                val dst = File(dir, APK_NAME)
                // A leftover package from an earlier attempt is removed before writing.
                if (dst.exists()) dst.delete()
                val apkUrl = resolveApkUrl(url, base)        // 相对路径补 base
                log("开始下载 $apkUrl")
                val conn = openConn(apkUrl, 60000)
                // conn.url is the URL reached after openConn's redirect loop, so the package must
                // either be hash-checked or arrive over https at its final address.
                if (sha.isBlank() && !conn.url.protocol.equals("https", true)) {
                    conn.disconnect()
                    log("清单未提供 sha256，且安装包地址不是 https：${conn.url}")
                    ui.post { toastDialog(ctx, "升级失败", "安装包无法校验，请稍后重试") }
                    return@execute
                }
                // The declared length is -1 when unknown and is only logged, never checked.
                val total = conn.contentLengthLong
                try { conn.inputStream.use { inp ->
                    FileOutputStream(dst).use { out ->
                        val buf = ByteArray(64 * 1024)
                        var n = 0L; var len: Int
                        while (inp.read(buf).also { len = it } >= 0) { out.write(buf, 0, len); n += len }
                        log("下载完成 ${n} 字节（声明 $total）")
                    }
                } } finally { conn.disconnect() }   // 出错时也释放连接
                // Files under 100,000 bytes count as failed downloads, e.g. an error page saved in
                // place of the package; such a file is not deleted here, and the next download
                // removes it.
                if (!dst.exists() || dst.length() < 100_000) {
                    ui.post { toastDialog(ctx, "升级失败", "下载文件异常，请稍后重试") }
                    return@execute
                }
                // The comparison ignores case, so an uppercase hex digest in the manifest still
                // matches; on a mismatch the file is deleted.
                if (sha.isNotBlank()) {
                    val digest = sha256(dst)
                    if (!digest.equals(sha, true)) {
                        log("sha256 不匹配：got=$digest want=$sha"); dst.delete()
                        ui.post { toastDialog(ctx, "升级失败", "安装包校验不通过，已丢弃，请稍后重试") }
                        return@execute
                    }
                    log("sha256 校验通过")
                }
                // The installer is started on the main thread because it shows dialogs and starts
                // an Activity.
                ui.post { install(ctx, dst) }
            } catch (e: Exception) {
                log("下载异常：${e.message}")
                // A null exception message falls back to a generic network error text.
                ui.post { toastDialog(ctx, "升级失败", "下载失败：${e.message ?: "网络错误"}") }
            }
        }
    }

    /**
     * Reads the file in 64 KB chunks; each digest byte becomes two lowercase hex digits, giving 64
     * characters that match the manifest's sha256 field.
     */
    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use {
            val buf = ByteArray(64 * 1024); var len: Int
            while (it.read(buf).also { len = it } >= 0) md.update(buf, 0, len)
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun install(ctx: Context, apk: File) {
        val act = ctx as? Activity ?: return
        // From API 26 the app needs permission to install packages; without it the user is sent to
        // that settings page and has to start the update again.
        if (Build.VERSION.SDK_INT >= 26 && !act.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(act)
                .setTitle("需要安装权限")
                .setMessage("请在系统设置中允许 SyleZa 安装应用，然后重新点击「检查更新」。")
                .setPositiveButton("去设置") { _, _ ->
                    try { act.startActivity(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${act.packageName}"))
                    ) } catch (e: Exception) { log("打开设置失败：${e.message}") }
                }
                .setNegativeButton("稍后", null)
                .show()
            return
        }
        try {
            // The authority must match a FileProvider whose paths cover the updates directory;
            // otherwise getUriForFile throws and the failure dialog shows.
            val uri = FileProvider.getUriForFile(act, "${act.packageName}.fileprovider", apk)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The read grant lets the installer open the content URI without file access of
                // its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            act.startActivity(intent)
            log("已调起系统安装器")
        } catch (e: Exception) {
            log("调起安装器失败：${e.message}")
            ui.post { toastDialog(ctx, "升级失败", "无法启动安装器：${e.message}") }
        }
    }

    private fun openConn(urlStr: String, timeoutMs: Int): HttpURLConnection {
        var url = URL(urlStr)
        var conn = url.openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = true
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.setRequestProperty("User-Agent", "SyleZa-Android/1.9.27")
        var hops = 0
        // Reading responseCode sends the request. Each 3xx with a Location opens a new connection,
        // up to 5 hops, and after that the last connection is returned as it stands.
        while (hops < 5 && conn.responseCode in 300..399) {          // 手动跟随重定向，最多 5 次
            val loc = conn.getHeaderField("Location") ?: break
            conn.disconnect()
            // A Location that does not start with http resolves against the current URL, so
            // /apk/b.apk keeps the current scheme and host.
            val next = if (loc.startsWith("http")) URL(loc) else URL(url, loc)
            // Moving from https to any other scheme throws, while http to https is allowed.
            if (url.protocol.equals("https", true) && !next.protocol.equals("https", true)) {
                throw IOException("拒绝从 https 重定向到 ${next.protocol}：$next")
            }
            url = next
            conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            hops++
        }
        conn.connect()
        return conn
    }

    private fun httpGet(urlStr: String, timeoutMs: Int): String? {
        val conn = openConn(urlStr, timeoutMs)
        return try {
            // Only a 2xx body is returned, and the connection is closed either way.
            if (conn.responseCode in 200..299) conn.inputStream.bufferedReader().use { it.readText() }
            else { log("HTTP ${conn.responseCode}"); null }
        } finally { conn.disconnect() }
    }

    private fun toastDialog(ctx: Context, title: String, msg: String) {
        val act = ctx as? Activity ?: return
        // Informational dialogs need a live Activity; a show failure is logged instead of thrown.
        if (act.isFinishing) return
        try {
            val d = AlertDialog.Builder(act).setTitle(title).setMessage(msg)
                .setPositiveButton("知道了", null).create()
            d.setCanceledOnTouchOutside(true)
            d.show()
        } catch (e: Exception) { log("弹窗失败：${e.message}") }
    }

    /**
     * Absolute http(s) URLs pass through unchanged; apk/a.apk and /apk/a.apk both become base
     * followed by /apk/a.apk.
     */
    private fun resolveApkUrl(url: String, base: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url
        else if (url.startsWith("/")) "$base$url" else "$base/$url"

    private fun baseOf(manifestUrl: String): String {
        val u = URL(manifestUrl)
        // A port is kept only when it is explicit and not the scheme default, so :8080 stays and
        // :443 on https is dropped. The path is dropped, so relative package paths resolve from
        // the manifest host's root.
        val port = if (u.port > 0 && u.port != u.defaultPort) ":${u.port}" else ""
        return "${u.protocol}://${u.host}$port"
    }

    /**
     * Falls back to the raw string when it cannot be parsed as a URL, so the report line can
     * always be built.
     */
    private fun hostOf(manifestUrl: String): String =
        try { URL(manifestUrl).host } catch (e: Exception) { manifestUrl }

    private fun log(s: String) { Log.i(TAG, s) }
}
