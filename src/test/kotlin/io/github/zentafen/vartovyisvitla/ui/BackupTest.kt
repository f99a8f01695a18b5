/*
 * Drives the settings screen end to end to make, send, save, import and undo a backup. The first
 * test fills the app with locations, a theme, quiet hours and a picture. It then checks the
 * entries of the shared zip, empties the app, and imports the zip back. After each import or undo,
 * the test waits for the process to be killed and reloads the stores as a restarted app would. The
 * second test saves a copy through a content provider registered under the authority
 * "test.documents", then lists, shares and deletes it. Ui.close after every test leaves the next
 * one a fresh screen.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.MainActivity
import io.github.zentafen.vartovyisvitla.Ui
import io.github.zentafen.vartovyisvitla.alerts.Quiet
import io.github.zentafen.vartovyisvitla.alerts.QuietHours
import io.github.zentafen.vartovyisvitla.data.Backup
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.data.Repository
import io.github.zentafen.vartovyisvitla.data.peekBackup
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

/** Stands in for the phone's document storage: names its files, deletes them (they lie in the cache). */
class Documents : ContentProvider() {
    /**
     * Maps a document URI to a file in the cache named by the URI's last path segment.
     */
    private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
    override fun onCreate() = true
    /**
     * Answers a name query with a single row whose display name is the last path segment, which
     * the app then shows as the copy's name.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Only the delete call is acted on: the document URI arrives in the extras under EXTRA_URI,
     * and its cache file is removed. Every other call does nothing and returns null.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method == "android:deleteDocument") file(extras!!.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!).delete()
        return null
    }
    /**
     * Every document is reported as a zip, whatever its URI.
     */
    override fun getType(uri: Uri) = "application/zip"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class BackupTest {

    private val app get() = RuntimeEnvironment.getApplication() as App

    @After
    fun close() = Ui.close()

    /**
     * The send goes out as a chooser, so the real send intent is nested under EXTRA_INTENT, and
     * the file's URI is its EXTRA_STREAM.
     */
    private fun shared(activity: MainActivity): Uri = shadowOf(activity).nextStartedActivity
        .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!

    @Test
    fun `a backup holds locations, settings and a picture, an import brings them back, undo returns to before`() {
        app.repository.add(Location(name = "Дім", region = "kyiv", group = "GPV2.1"))
        app.repository.add(Location(name = "Дача", region = "kyiv-region", group = "GPV3.2", town = "Буча"))
        // A 64-byte file is enough for Backdrops.add to accept it as the one own picture.
        Backdrops.add(app, Uri.fromFile(File(app.cacheDir, "photo.png").apply { writeBytes(ByteArray(64)) }))
        // The zip is expected to store the picture under backdrops/<id>.jpg, using the id that
        // Backdrops assigned.
        val picture = "backdrops/${Backdrops.own.value.single().id}.jpg"
        val activity = openSettings()
        Ui.tap("Темна")
        Ui.tap("Тихі години")
        Ui.tap("Надіслати копію")
        Ui.tap("Надіслати")
        Ui.waitFor("Резервна копія")
        // The shared file is copied to made.zip so that the import below can pick it by a fixed
        // name after the app has been emptied.
        val made = File(app.cacheDir, shared(activity).path!!).copyTo(File(app.cacheDir, "made.zip"))
        ZipFile(made).use { zip ->
            assertTrue(zip.getEntry(picture) != null)
            // Reads one entry of the zip as UTF-8 text.
            val text = { name: String -> zip.getInputStream(zip.getEntry(name)).readBytes().decodeToString() }
            // backup.json holds the counts, here 2 locations and 1 picture.
            assertTrue(""""locations":2""" in text("backup.json") && """"pictures":1""" in text("backup.json"))
            // Settings are stored with a type and a text value, so the chosen theme appears as the
            // string DARK.
            assertTrue(""""theme":{"type":"string","text":"DARK"""" in text("settings.json"))
            assertTrue(""""quiet_on":{"type":"boolean","text":"true"""" in text("settings.json"))
            assertTrue("Дім" in text("locations.json") && "Буча" in text("locations.json"))
        }

        // The same app, emptied as if new.
        app.repository.locations.value.forEach { app.repository.remove(it.id) }
        Themes.choose(app, ThemeChoice.AUTO)
        Quiet.set(app, QuietHours())
        Backdrops.delete(app, Backdrops.own.value.single().id)

        val foreign = File(app.cacheDir, "photos.zip")
        // A zip holding only a photo and no backup files.
        ZipOutputStream(foreign.outputStream()).use { it.putNextEntry(ZipEntry("photo.jpg")); it.write(ByteArray(8)) }
        Ui.tap("Імпорт копії")
        Ui.pick(activity, Uri.fromFile(foreign))
        // The import recognises that the foreign zip is not a backup and says so, leaving the app
        // unchanged.
        Ui.waitFor("Це не резервна копія «Вартового світла».")
        Ui.tap("Зрозуміло")

        Ui.tap("Імпорт копії")
        Ui.pick(activity, Uri.fromFile(made))
        // Before replacing anything, the import shows the backup's counts: 2 locations, 0
        // channels.
        Ui.waitFor("2 локації, 0 каналів")
        Ui.tap("Замінити все")
        // The app restarts: a new process loads the stores from what the import put in place.
        while (!ShadowProcess.wasKilled(Process.myPid())) Ui.settle(200)
        // Before dying, the app starts MainActivity again.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Reloads each store from disk as a new process would, and returns the location names,
        // theme, quiet flag and picture count for comparison.
        fun restarted(): List<Any> {
            Themes.apply(app)
            Quiet.load(app)
            Backdrops.load(app)
            return listOf(Repository(app.filesDir).locations.value.map { it.name }, Themes.choice.value, Quiet.hours.value.on, Backdrops.own.value.size)
        }
        // Everything set before the backup is back: both locations, the dark theme, quiet hours
        // on, one picture.
        assertEquals(listOf(listOf("Дім", "Дача"), ThemeChoice.DARK, true, 1), restarted())

        Ui.tap("Головна")
        Ui.tap("Інше")
        Ui.tap("Повернути як було")
        // The kill from the import is still recorded, so it is cleared here; otherwise the wait
        // below would end at once.
        ShadowProcess.clearKilledProcesses()
        Ui.tap("Повернути")
        while (!ShadowProcess.wasKilled(Process.myPid())) Ui.settle(200)
        // Undo restores the emptied state from just before the import.
        assertEquals(listOf(emptyList<String>(), ThemeChoice.AUTO, false, 0), restarted())
        // The undo can be used only once.
        assertFalse(Backup.canUndo(app))
    }

    @Test
    fun `a saved copy is listed, shared and deleted`() {
        Robolectric.setupContentProvider(Documents::class.java, "test.documents")
        val activity = openSettings()
        Ui.tap("Зберегти у файл")
        // The picker makes the empty file the copy goes into.
        val file = File(app.cacheDir, "vartovyi-svitla-copy.zip").apply { createNewFile() }
        val uri = Uri.parse("content://test.documents/document/${file.name}")
        // Writes to the content URI go straight into the cache file, which Documents will later
        // name and delete.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        Ui.pick(activity, uri)
        Ui.tap("Зберегти")
        Ui.waitFor("vartovyi-svitla-copy.zip")
        // peekBackup reads the header of the saved copy, which names the app.
        assertEquals("vartovyi-svitla", file.inputStream().use { peekBackup(it) }.app)
        // The copy's summary comes from an empty app: no locations, channels, history or photos.
        assertTrue(Ui.shows("0 локацій, 0 каналів, історії ще немає, без фото"))
        // Saved copies are remembered by their URI.
        assertEquals(listOf(uri.toString()), Backup.savedCopies(app).map { it.uri })

        Ui.tap("Надіслати копію")
        Ui.settle(500)
        // Sending a saved copy shares that same URI, not a new file.
        assertEquals(uri, shared(activity))

        Ui.tap("Видалити копію")
        Ui.tap("Видалити")
        Ui.settle(500)
        // The delete went through Documents.call, which removed the cache file.
        assertFalse(file.exists())
        assertFalse(Ui.shows("vartovyi-svitla-copy.zip"))
        // The forgotten copy is no longer listed.
        assertTrue(Backup.savedCopies(app).isEmpty())
    }
}
