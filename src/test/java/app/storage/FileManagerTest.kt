/*
 * Checks that FileManager keeps all its files under a moengage folder in the app's files
 * directory, and that every folder-and-name pair it takes resolves below that folder. The base
 * folder exists as soon as the manager is built, before any write. The second test checks that the
 * constructor that takes a client name creates both the base folder and the client folder on a
 * fresh install.
 */
package app.storage

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileManagerTest {

  @Test
  fun createsWritesChecksAndDeletesUnderItsBaseFolder() {
    val context = RuntimeEnvironment.getApplication()
    val base = File(context.filesDir, "moengage")
    val files = FileManager(context)
    assertTrue(base.isDirectory)

    assertTrue(files.createDirectory("images"))
    // Creating a directory that already exists returns false rather than true.
    assertFalse(files.createDirectory("images"))
    assertTrue(files.doesDirectoryExist("images"))

    // More than one 1024-byte buffer, into a folder that does not exist yet.
    val bytes = ByteArray(2500) { it.toByte() }
    // A 2500-byte stream is read as 1024 + 1024 + 452 bytes, so the check below proves that the
    // short last read is written at its real length.
    val saved = files.saveStreamToFile("gifs", "a.gif", ByteArrayInputStream(bytes))!!
    assertEquals(File(base, "gifs/a.gif").absolutePath, saved.absolutePath)
    assertTrue(bytes.contentEquals(saved.readBytes()))
    assertTrue(files.doesFileExist("gifs", "a.gif"))

    files.saveImageFile("images", "b.png", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
    assertTrue(files.getFile("images", "b.png").length() > 0)

    // Deleting one folder leaves its sibling folders and their files in place.
    files.deleteDirectory("gifs")
    assertFalse(files.doesDirectoryExist("gifs"))
    assertTrue(files.doesFileExist("images", "b.png"))

    // clearBaseFolder removes the base folder itself, not only what is inside it.
    files.clearBaseFolder()
    assertFalse(base.exists())
  }

  @Test
  fun clientFolderIsMadeWithItsBaseOnAFreshInstall() {
    val context = RuntimeEnvironment.getApplication()
    FileManager(context, "client1")
    assertTrue(File(context.filesDir, "moengage/client1").isDirectory)
  }
}
