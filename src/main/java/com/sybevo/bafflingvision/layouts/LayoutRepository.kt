package com.sybevo.bafflingvision.layouts

import android.util.Log
import com.sybevo.bafflingvision.motor.enums.MotorDataType
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class LayoutRepository(
    private val layoutsDir: File,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    companion object {
        const val TAG = "LayoutRepository"
        const val DEFAULT_LAYOUT_ID = "default"
        const val DEFAULT_LAYOUT_NAME = "Default"
        const val DEFAULT_PORTRAIT_LAYOUT_ID = "default_portrait"
        const val DEFAULT_PORTRAIT_LAYOUT_NAME = "Portrait"
    }

    /**
     * ignoreUnknownKeys lets LayoutMetadata and ImageRef decode just a subset of a full layout
     * file. The "type" key marks polymorphic subtypes.
     */
    internal val json = Json {
        encodeDefaults = true
        isLenient = true
        prettyPrint = true
        classDiscriminator = "type"
        ignoreUnknownKeys = true
        allowStructuredMapKeys = true
    }

    private val exportJson = Json {
        encodeDefaults = true
        isLenient = true
        prettyPrint = true
        classDiscriminator = "type"
        ignoreUnknownKeys = true
        allowStructuredMapKeys = true
        explicitNulls = false
    }

    private val imagesDir: File get() = File(layoutsDir, "images")
    private fun layoutFile(id: String): File = File(layoutsDir, "$id.json")

    fun backgroundImageFile(fileName: String): File = File(imagesDir, fileName)

    internal fun ensureDirs() {
        // The mkdirs result is ignored. A failure shows up at the next write.
        if (!layoutsDir.exists()) layoutsDir.mkdirs()
        if (!imagesDir.exists()) imagesDir.mkdirs()
    }

    private fun emptyDefault(): DashboardLayout = DashboardLayout(
        id = DEFAULT_LAYOUT_ID,
        name = DEFAULT_LAYOUT_NAME,
        pages = listOf(emptyLayoutPage()),
        orientation = LayoutOrientation.LANDSCAPE,
    ).normalized()

    private fun emptyPortraitDefault(): DashboardLayout = DashboardLayout(
        id = DEFAULT_PORTRAIT_LAYOUT_ID,
        name = DEFAULT_PORTRAIT_LAYOUT_NAME,
        pages = listOf(emptyLayoutPage()),
        orientation = LayoutOrientation.PORTRAIT,
        sortIndex = 1,
    ).normalized()

    private fun decodeLayout(text: String): DashboardLayout =
        json.decodeFromString(DashboardLayout.serializer(), text).normalized()

    private fun ensureAtLeastOneLayout() {
        // listFiles returns null when the directory is missing, which is treated as empty.
        val files = layoutsDir.listFiles { f -> f.isFile && f.name.endsWith(".json") }.orEmpty()
        val metas = files.mapNotNull { f ->
            runCatching { json.decodeFromString(LayoutMetadata.serializer(), f.readText()) }.getOrNull()
        }
        // Returns as soon as one active layout exists. With no files, only archived ones, or only
        // unreadable ones, both defaults are written. They reuse the fixed ids, so existing files
        // under those ids are replaced.
        if (metas.any { !it.isArchived }) return
        // Files exist but none decoded, so that case is logged before the defaults are
        // regenerated.
        if (files.isNotEmpty() && metas.isEmpty()) {
            Log.w(TAG, "No valid layout on disk; regenerating empty defaults")
        }
        // With no readable metadata this gives -1, so the defaults get sortIndex 0 and 1. If the
        // highest existing index is 4, they get 5 and 6.
        val maxSort = metas.maxOfOrNull { it.sortIndex } ?: -1
        writeLayoutAtomic(emptyDefault().copy(sortIndex = maxSort + 1))
        writeLayoutAtomic(emptyPortraitDefault().copy(sortIndex = maxSort + 2))
    }

    suspend fun listLayouts(includeArchived: Boolean = false): List<LayoutMetadata> = withContext(ioDispatcher) {
        ensureAtLeastOneLayout()
        val files = layoutsDir.listFiles { f -> f.isFile && f.name.endsWith(".json") }.orEmpty()
        val all = files.mapNotNull { f ->
            runCatching { json.decodeFromString(LayoutMetadata.serializer(), f.readText()) }
                .onFailure { Log.w(TAG, "Skipping unreadable layout file ${f.name}", it) }
                .getOrNull()
        }
        val visible = if (includeArchived) all else all.filterNot { it.isArchived }
        // Layouts with the same sortIndex are ordered by their lowercased name.
        visible.sortedWith(compareBy({ it.sortIndex }, { it.name.lowercase() }))
    }

    suspend fun loadLayout(id: String): DashboardLayout = withContext(ioDispatcher) {
        ensureAtLeastOneLayout()
        val f = layoutFile(id)
        // Any failure, including a missing file for an unknown id, returns the fallback layout
        // instead of throwing. Callers that write back what this returns (rename, orientation,
        // archive, restore) then act on the fallback's id.
        runCatching { decodeLayout(f.readText()) }.getOrElse { e ->
            Log.w(TAG, "Failed to load layout '$id'; falling back", e)
            loadFallback()
        }
    }

    private fun loadFallback(): DashboardLayout {
        // The fallback order is the "default" layout, then the first file that decodes, then an
        // empty default that is built in memory and not saved. listFiles order is unspecified, and
        // archived layouts are not excluded.
        runCatching { decodeLayout(layoutFile(DEFAULT_LAYOUT_ID).readText()) }.getOrNull()?.let { return it }
        val files = layoutsDir.listFiles { f -> f.isFile && f.name.endsWith(".json") }.orEmpty()
        return files.firstNotNullOfOrNull { f -> runCatching { decodeLayout(f.readText()) }.getOrNull() }
            ?: emptyDefault()
    }

    suspend fun saveLayout(layout: DashboardLayout, thumbnailPng: ByteArray? = null): DashboardLayout =
        withContext(ioDispatcher) { saveLayoutWork(layout, thumbnailPng, this@LayoutRepository) }

    // One write at a time: writes of the same id share its temp file, and a second writer would
    // find it already moved away.
    @Synchronized
    internal fun writeLayoutAtomic(layout: DashboardLayout) {
        ensureDirs()
        val normalized = layout.normalized()
        val target = layoutFile(normalized.id)
        // The temp file sits in the same directory as the target, so the move is a rename within
        // one filesystem. Its name ends in ".tmp", not ".json", so the layout listings never pick
        // it up.
        val tmp = File(layoutsDir, "${normalized.id}.json.tmp")
        tmp.writeText(json.encodeToString(DashboardLayout.serializer(), normalized))
        try {
            // Writing to a temp file and renaming it means readers see either the old file or the
            // whole new one, never a partly written file. If the filesystem rejects ATOMIC_MOVE,
            // the plain replacing move is used instead, and that move is not guaranteed to be
            // atomic.
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Exception) {
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    suspend fun createLayout(
        name: String,
        motorDataType: MotorDataType? = null,
        orientation: LayoutOrientation? = null,
    ): DashboardLayout = withContext(ioDispatcher) {
        // Archived layouts are counted, so the new index stays above them as well.
        val maxSort = listLayouts(includeArchived = true).maxOfOrNull { it.sortIndex } ?: -1
        val layout = DashboardLayout(
            id = UUID.randomUUID().toString(),
            name = name,
            pages = listOf(emptyLayoutPage()),
            orientation = orientation,
            motorDataType = motorDataType,
            sortIndex = maxSort + 1,
        ).normalized()
        writeLayoutAtomic(layout)
        layout
    }

    suspend fun renameLayout(id: String, newName: String): DashboardLayout = withContext(ioDispatcher) {
        val updated = loadLayout(id).copy(name = newName)
        writeLayoutAtomic(updated)
        updated
    }

    suspend fun setOrientation(id: String, orientation: LayoutOrientation): DashboardLayout =
        withContext(ioDispatcher) {
            val updated = loadLayout(id).copy(orientation = orientation)
            writeLayoutAtomic(updated)
            updated
        }

    suspend fun archiveLayout(id: String) = withContext(ioDispatcher) {
        val all = listLayouts(includeArchived = false)
        require(all.any { it.id == id }) { "Layout '$id' not found or already archived" }
        // Counts active layouts only. Like the check above, it throws IllegalArgumentException.
        require(all.size > 1) { "Cannot archive the last remaining layout" }
        val layout = loadLayout(id)
        writeLayoutAtomic(layout.copy(isArchived = true))
    }

    suspend fun restoreLayout(id: String) = withContext(ioDispatcher) {
        val layout = loadLayout(id)
        require(layout.isArchived) { "Layout '$id' is not archived" }
        writeLayoutAtomic(layout.copy(isArchived = false))
    }

    suspend fun duplicateLayout(id: String): DashboardLayout = withContext(ioDispatcher) {
        val source = loadLayout(id)
        val newId = UUID.randomUUID().toString()
        val maxSort = listLayouts(includeArchived = true).maxOfOrNull { it.sortIndex } ?: -1
        val layout = source.normalized()
        val pages = layout.pages.map { page ->
            val newPageId = UUID.randomUUID().toString()
            val copiedBg = page.backgroundImageFileName?.let { old ->
                val srcFile = backgroundImageFile(old).takeIf { it.exists() } ?: return@let null
                val srcBytes = srcFile.readBytes()
                ensureDirs()
                // Naming the copy under newId keeps it inside deleteLayout's `<id>.*.img` sweep
                // for the duplicate.
                val newBg = "$newId.$newPageId.img"
                backgroundImageFile(newBg).writeBytes(srcBytes)
                newBg
            }
            page.copy(id = newPageId, backgroundImageFileName = copiedBg)
        }
        val newLayout = layout.copy(
            id = newId,
            name = "${source.name} (copy)",
            pages = pages,
            thumbnailFileName = null,
            sortIndex = maxSort + 1,
            isArchived = false,
        ).normalized()
        writeLayoutAtomic(newLayout)
        newLayout
    }

    // ---------- Delete / reorder / orphan cleanup ----------

    /**
     * Permanently delete [id], rejecting if it would leave zero non-archived layouts.
     * Removes any image files referenced by the layout (or named after its id), then the
     * JSON file itself.
     */
    suspend fun deleteLayout(id: String): Unit = withContext(ioDispatcher) {
        val all = listLayouts(includeArchived = true)
        val target = all.firstOrNull { it.id == id }
        // Archived layouts: deletion is permitted even if it's the last layout.
        // Active deletions are guarded by ≥1-remaining.
        if (target != null && !target.isArchived) {
            val nonArchivedCount = all.count { !it.isArchived }
            require(nonArchivedCount > 1) { "Cannot delete the last remaining layout" }
        }
        // Best-effort sweep of referenced images. Doesn't load the whole layout — only ref fields.
        val refs = runCatching { json.decodeFromString(ImageRef.serializer(), layoutFile(id).readText()) }.getOrNull()
        refs?.let { ref ->
            referencedImageNames(ref).forEach { name ->
                backgroundImageFile(name).delete()
            }
        }
        // Also remove `<id>.img`, any `<id>.thumb.*` thumbnail and any `<id>.*.img` image.
        backgroundImageFile("$id.img").delete()
        // The prefix includes the dot, so deleting "default" does not match
        // "default_portrait.<page>.img". This sweep covers the `<id>.<pageId>.img` and
        // `<id>.thumb.<millis>.png` names made by duplicate, stage and import.
        imagesDir.listFiles { f ->
            f.name.startsWith("$id.thumb.") || (f.name.startsWith("$id.") && f.name.endsWith(".img"))
        }?.forEach { it.delete() }
        // The JSON is removed last because the reference sweep above reads it first.
        layoutFile(id).delete()
    }

    /**
     * Lightweight projection used by deletion and orphan-cleanup to identify image references
     * without fully decoding the layout. Mirrors the persisted fields of [DashboardLayout] that
     * name files in the images dir.
     */
    @Serializable
    private data class ImageRef(
        val backgroundImageFileName: String? = null,
        val thumbnailFileName: String? = null,
        val pages: List<PageImageRef> = emptyList(),
    )

    @Serializable
    private data class PageImageRef(val backgroundImageFileName: String? = null)

    /**
     * Using a set means a name that is both a page background and the thumbnail is deleted once.
     */
    private fun referencedImageNames(ref: ImageRef): Set<String> = buildSet {
        ref.backgroundImageFileName?.let { add(it) }
        ref.thumbnailFileName?.let { add(it) }
        ref.pages.forEach { p -> p.backgroundImageFileName?.let { add(it) } }
    }

    /**
     * Persist a new ordering by writing each non-archived layout with [sortIndex] = its position
     * in [orderedIds]. Unknown or archived ids in [orderedIds] are ignored; non-archived layouts
     * absent from [orderedIds] are appended to the end in their previous relative order.
     */
    suspend fun reorderLayouts(orderedIds: List<String>) = withContext(ioDispatcher) {
        // Archived layouts are excluded here, so their ids are dropped from orderedIds as unknown
        // and their sortIndex is left unchanged.
        val all = listLayouts()
        val knownIds = all.map { it.id }.toSet()
        // Honor the caller's wishes for ids we know about; ignore unknown ids.
        val valid = orderedIds.filter { it in knownIds }
        // Example: active layouts [a, b, c] and orderedIds [c, x] give valid [c] and full [c, a,
        // b], so the indices are c=0, a=1, b=2.
        val tail = all.map { it.id }.filterNot { it in valid }
        val full = valid + tail
        full.forEachIndexed { index, id ->
            val layout = loadLayout(id)
            // Only layouts whose index changed are rewritten.
            if (layout.sortIndex != index) writeLayoutAtomic(layout.copy(sortIndex = index))
        }
    }

    /**
     * Copy [source] into the images dir as `<layoutId>.<pageId>.img` and return that file name.
     *
     * [source] is closed once copied.
     */
    suspend fun stageBackgroundImage(layoutId: String, pageId: String, source: InputStream): String =
        withContext(ioDispatcher) {
            ensureDirs()
            val fileName = "$layoutId.$pageId.img"
            // `use` closes both streams even when the copy fails. An existing file with the same
            // name is overwritten.
            source.use { input -> FileOutputStream(backgroundImageFile(fileName)).use { out -> input.copyTo(out) } }
            fileName
        }

    /**
     * Delete image files no longer referenced by any persisted layout. If the images dir
     * cannot be listed, exits without touching anything.
     *
     * Layout files that fail to parse are skipped, so their images count as unreferenced.
     */
    suspend fun cleanUpOrphanImages() = withContext(ioDispatcher) {
        // listFiles returns null when the images directory is missing or unreadable. In that case
        // nothing is deleted.
        val all = imagesDir.listFiles { f -> f.isFile } ?: return@withContext
        // Unreadable layout files are skipped, so their images count as unreferenced. An image
        // staged with stageBackgroundImage but not yet named in a saved layout is also deleted.
        val refs = layoutsDir.listFiles { f -> f.isFile && f.name.endsWith(".json") }
            .orEmpty()
            .mapNotNull { f -> runCatching { json.decodeFromString(ImageRef.serializer(), f.readText()) }.getOrNull() }
        val referenced = refs.flatMap { referencedImageNames(it) }.toHashSet()
        all.filter { it.name !in referenced }.forEach { f ->
            Log.i(TAG, "Deleting orphan background image ${f.name}")
            f.delete()
        }
    }

    // ---------- Export / Import ----------

    /**
     * Write an archive of layout [id] to [dest], containing the layout descriptor and every
     * existing image file it references (page backgrounds and thumbnail), keyed by file name.
     *
     * [dest] is closed once written. The exported layout's image filenames are *not*
     * rewritten; importing remaps them.
     */
    suspend fun exportLayout(id: String, dest: OutputStream) = withContext(ioDispatcher) {
        val layout = loadLayout(id)
        // Collect unique image file names referenced by the layout (page backgrounds + thumbnail).
        val collected = mutableMapOf<String, ByteArray>()
        layout.pages.forEach { page ->
            page.backgroundImageFileName?.let { fn ->
                backgroundImageFile(fn).takeIf { it.exists() }?.readBytes()?.let { collected[fn] = it }
            }
        }
        layout.thumbnailFileName?.let { fn ->
            backgroundImageFile(fn).takeIf { it.exists() }?.readBytes()?.let { collected[fn] = it }
        }
        // exportJson differs from json only by explicitNulls = false, so null fields are left out
        // of the exported descriptor.
        val payload = exportJson.encodeToString(DashboardLayout.serializer(), layout)
        dest.use { out -> writeArchive(out, payload, collected) }
    }

    /**
     * Import a layout archive from [source] into this repository. The imported layout receives
     * a fresh id; page images are remapped to `<newId>.<pageId>.img` and the thumbnail to
     * `<newId>.thumb.<millis>.png` so cascading deletes remain scoped to the new id. Returns the
     * imported layout's metadata.
     */
    suspend fun importLayout(source: InputStream): LayoutMetadata = withContext(ioDispatcher) {
        importLayoutWork(source, this@LayoutRepository)
    }

    /**
     * Store [incomingLayout] under a fresh id with fresh page ids, writing the matching
     * [images] under remapped names. A name clash gets an " (imported)" suffix and the
     * layout is placed after all existing ones.
     */
    internal suspend fun persistImportedLayout(
        incomingLayout: DashboardLayout,
        images: Map<String, ByteArray>,
    ): LayoutMetadata {
        // Apart from listLayouts, this does not switch dispatcher. Its file writes run on the
        // caller's context.
        val newId = UUID.randomUUID().toString()
        val existing = listLayouts(includeArchived = true)
        val existingNames = existing.map { it.name }.toSet()
        val name = if (incomingLayout.name in existingNames) {
            "${incomingLayout.name} (imported)"
        } else {
            incomingLayout.name
        }
        // The sortIndex is placed after archived layouts too, so restoring one never collides with
        // this index.
        val sortIndex = (existing.maxOfOrNull { it.sortIndex } ?: -1) + 1
        val layout = incomingLayout.normalized()
        val pages = layout.pages.map { page ->
            val newPageId = UUID.randomUUID().toString()
            // A page whose image is absent from the archive is stored with no background.
            val bytes = page.backgroundImageFileName?.let { images[it] }
            val newBg = if (bytes != null) {
                ensureDirs()
                val fileName = "$newId.$newPageId.img"
                backgroundImageFile(fileName).writeBytes(bytes)
                fileName
            } else {
                null
            }
            page.copy(id = newPageId, backgroundImageFileName = newBg)
        }
        val thumbnail = layout.thumbnailFileName?.let { images[it] }?.let { bytes ->
            ensureDirs()
            // The thumbnail name starts with `<newId>.thumb.`, so deleteLayout's sweep for the new
            // id covers it.
            val fileName = "$newId.thumb.${System.currentTimeMillis()}.png"
            backgroundImageFile(fileName).writeBytes(bytes)
            fileName
        }
        val persisted = layout.copy(
            id = newId,
            name = name,
            pages = pages,
            thumbnailFileName = thumbnail,
            sortIndex = sortIndex,
            isArchived = layout.isArchived,
        ).normalized()
        writeLayoutAtomic(persisted)
        return LayoutMetadata(
            newId,
            name,
            thumbnail,
            persisted.motorDataType,
            persisted.orientation,
            sortIndex,
            persisted.isArchived,
        )
    }
}
