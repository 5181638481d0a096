// Stand-in for androidx.core's FileProvider (not on Maven Central): content:// URIs for the files
// that the provider's FILE_PROVIDER_PATHS xml names, and a provider that serves them.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val f = fileFor(context!!, uri)
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(cols, 1).apply {
            addRow(cols.map { when (it) { OpenableColumns.DISPLAY_NAME -> f.name; OpenableColumns.SIZE -> f.length(); else -> null } })
        }
    }

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileFor(context!!, uri).extension.lowercase()) ?: "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(context!!, uri), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external updates")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        if (fileFor(context!!, uri).delete()) 1 else 0

    companion object {
        private const val META = "android.support.FILE_PROVIDER_PATHS"

        /** `content://<authority>/<root name>/<path under that root>`; refuses files under no root. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).filter { path == it.second.path || path.startsWith(it.second.path + "/") }
                .maxByOrNull { it.second.path.length } ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(name) + "/" + Uri.encode(path.removePrefix(root.path).trimStart('/'), "/")).build()
        }

        private fun fileFor(context: Context, uri: Uri): File {
            val segments = uri.pathSegments
            val root = roots(context, uri.authority!!).firstOrNull { it.first == segments.first() }?.second
                ?: throw IllegalArgumentException("Unable to find configured root for $uri")
            val f = File(root, segments.drop(1).joinToString("/")).canonicalFile
            if (f.path != root.path && !f.path.startsWith(root.path + "/")) throw SecurityException("Resolved path jumped beyond configured root")
            return f
        }

        /** (name, canonical dir) for each entry of the provider's paths xml. */
        private fun roots(context: Context, authority: String): List<Pair<String, File>> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val xml = context.resources.getXml(info.metaData.getInt(META))
            val out = ArrayList<Pair<String, File>>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG) continue
                val base = when (xml.name) {
                    "root-path" -> File("/")
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    "external-path" -> Environment.getExternalStorageDirectory()
                    "external-files-path" -> context.getExternalFilesDir(null)
                    "external-cache-path" -> context.externalCacheDir
                    else -> null
                } ?: continue
                out += xml.getAttributeValue(null, "name") to File(base, xml.getAttributeValue(null, "path") ?: "").canonicalFile
            }
            return out
        }
    }
}
