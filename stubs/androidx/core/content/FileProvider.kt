// 替身（stand-in）：androidx.core 的 FileProvider 在此处的仓库中取不到，这里只实现本项目调用的部分：
// getUriForFile（按 authority 找到 provider，读其 android.support.FILE_PROVIDER_PATHS 的 <files-path>），
// 以及供系统安装器读取文件的 openFile。
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
    companion object {
        private const val META = "android.support.FILE_PROVIDER_PATHS"

        /** name → filesDir 下的根目录；authority 不存在时抛 IllegalArgumentException。 */
        private fun roots(ctx: Context, authority: String): Map<String, File> {
            val info = ctx.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("未知的 authority：$authority")
            val xml = info.loadXmlMetaData(ctx.packageManager, META)
                ?: throw IllegalArgumentException("缺少 $META")
            val map = HashMap<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                // Only <files-path> entries are read; androidx also maps cache-path, external-path
                // and other roots.
                if (xml.eventType == XmlPullParser.START_TAG && xml.name == "files-path")
                    map[xml.getAttributeValue(null, "name")] = File(ctx.filesDir, xml.getAttributeValue(null, "path") ?: "").canonicalFile
            }
            return map
        }

        @JvmStatic
        fun getUriForFile(ctx: Context, authority: String, file: File): Uri {
            val f = file.canonicalFile
            for ((name, root) in roots(ctx, authority)) {
                if (f.path.startsWith(root.path + File.separator))
                    return Uri.Builder().scheme("content").authority(authority)
                        .appendPath(name).appendEncodedPath(f.path.substring(root.path.length + 1)).build()
            }
            throw IllegalArgumentException("文件不在 $authority 的路径内：$f")
        }
    }

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val seg = uri.pathSegments
        val root = roots(context!!, uri.authority!!)[seg.firstOrNull()] ?: throw FileNotFoundException(uri.toString())
        // mode is ignored and the file always opens read-only, unlike androidx, which honours the
        // mode.
        return ParcelFileDescriptor.open(File(root, seg.drop(1).joinToString("/")), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Gives null, while androidx returns the display name and size.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    /**
     * Gives null, while androidx derives a MIME type from the file extension.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
