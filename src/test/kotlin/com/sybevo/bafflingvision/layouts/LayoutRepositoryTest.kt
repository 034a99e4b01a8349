/*
 * Exercises LayoutRepository on a fresh temporary directory: the defaults of a first run,
 * concurrent first listings, export and import through a zip archive, and refusal of input that is
 * not a zip.
 */
package com.sybevo.bafflingvision.layouts

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LayoutRepositoryTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own empty directory.
     */
    private val repository = LayoutRepository(Files.createTempDirectory("layouts").toFile())

    @Test
    fun firstRunWritesLandscapeDefaultAndPortrait() = runBlocking {
        val layouts = repository.listLayouts()
        assertEquals(listOf("Default", "Portrait"), layouts.map { it.name })
        assertEquals(listOf(LayoutOrientation.LANDSCAPE, LayoutOrientation.PORTRAIT), layouts.map { it.orientation })
    }

    @Test
    fun listingsRunningAtOnceOnAFreshStoreBothSucceed() = runBlocking {
        // The layout picker lists its active and archived layouts at once; on a first run both
        // write the defaults.
        repeat(20) {
            val fresh = LayoutRepository(Files.createTempDirectory("layouts").toFile())
            listOf(async(Dispatchers.IO) { fresh.listLayouts() }, async(Dispatchers.IO) { fresh.listLayouts(true) }).awaitAll()
        }
    }

    @Test
    fun exportThenImportGivesTheSameLayoutUnderANewId() = runBlocking {
        val original = repository.loadLayout(LayoutRepository.DEFAULT_LAYOUT_ID)
        val archive = ByteArrayOutputStream().also { repository.exportLayout(original.id, it) }.toByteArray()

        val imported = repository.importLayout(ByteArrayInputStream(archive))
        assertNotEquals(original.id, imported.id)
        assertEquals("Default (imported)", imported.name)
        val copy = repository.loadLayout(imported.id)
        // Page ids are blanked before comparing, so only the pages' content has to match.
        assertEquals(original.pages.map { it.copy(id = "") }, copy.pages.map { it.copy(id = "") })
        assertEquals(original.orientation, copy.orientation)
        // Two default layouts plus the import make three.
        assertEquals(3, repository.listLayouts().size)
    }

    @Test(expected = IllegalArgumentException::class)
    fun importRejectsAnythingButAZip(): Unit = runBlocking {
        repository.importLayout(ByteArrayInputStream("{}".toByteArray()))
    }
}
