/*
 * STAND-IN for the system's storage provider (com.android.externalstorage.documents, the
 * DocumentsProvider behind the folder picker ACTION_OPEN_DOCUMENT_TREE), which the JVM host
 * (Robolectric) does not have. It serves one local folder, <filesDir>/documents, as a document
 * tree so that androidx DocumentFile (used by backup.BackupRepository) can query, create, write
 * and read documents in it. Not registered in the app manifest: tests register it with
 * Robolectric.setupContentProvider(LocalDocumentsProvider::class.java, LocalDocumentsProvider.AUTHORITY).
 *
 * It is a plain ContentProvider speaking the DocumentsContract protocol rather than a subclass of
 * android.provider.DocumentsProvider: Robolectric's ContentResolver hands queries to the
 * provider's five-argument query(), which DocumentsProvider declares final and throwing.
 * Document ids are paths relative to the folder; the root's id is "root".
 */
package sk.torvaza.app.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

class LocalDocumentsProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "sk.torvaza.app.stubs.documents"
        const val ROOT_ID = "root"

        /** The tree URI the folder picker would hand back for the whole folder. */
        val treeUri: Uri get() = DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID)
    }

    /** The local folder behind the tree. */
    val folder: File get() = File(context!!.filesDir, "documents").apply { mkdirs() }

    private fun fileOf(documentId: String): File =
        if (documentId == ROOT_ID) folder else File(folder, documentId.removePrefix("$ROOT_ID/"))

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val id = DocumentsContract.getDocumentId(uri)
        val file = fileOf(id)
        val columns = projection ?: arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED,
        )
        val cursor = MatrixCursor(columns)
        if (!file.exists()) return cursor
        cursor.addRow(columns.map { column ->
            when (column) {
                Document.COLUMN_DOCUMENT_ID -> id
                Document.COLUMN_MIME_TYPE -> if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                Document.COLUMN_DISPLAY_NAME -> file.name
                Document.COLUMN_FLAGS ->
                    if (file.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE
                    else Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE
                Document.COLUMN_SIZE -> file.length()
                Document.COLUMN_LAST_MODIFIED -> file.lastModified()
                else -> null
            }
        })
        return cursor
    }

    /** DocumentsContract.createDocument / deleteDocument arrive here. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        @Suppress("DEPRECATION")
        val uri = extras?.getParcelable<Uri>("uri") ?: return null
        val id = DocumentsContract.getDocumentId(uri)
        return when (method) {
            "android:createDocument" -> {
                val name = extras.getString(Document.COLUMN_DISPLAY_NAME)!!
                File(fileOf(id), name).createNewFile()
                Bundle().apply {
                    putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, "$id/$name"))
                }
            }
            "android:deleteDocument" -> { fileOf(id).delete(); Bundle() }
            else -> null
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
