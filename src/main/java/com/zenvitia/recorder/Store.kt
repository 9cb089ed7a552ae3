/*
 * Keeps recordings in a folder and a JSON array index of session records in internal storage.
 * Mutating methods read the whole list through all(), change it, and rewrite it through write(),
 * holding the Store instance lock, so calls from the service's main and worker threads are
 * serialized. begin adds a session unfinalized, finish finalizes it only when its file is
 * non-empty, and purgeInterrupted removes unfinalized ones with their files.
 */
package com.zenvitia.recorder

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Fichiers d'enregistrement + registre des sessions.
 *  Les fichiers vont dans le dossier LeUpRecorder du stockage externe
 *  de l'application (ou du stockage interne à défaut). */
class Store(ctx: Context) {
    val root: File = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "LeUpRecorder")
        .apply { mkdirs() }
    /**
     * The index stays in internal storage even when recordings go to external storage.
     */
    private val index = File(ctx.filesDir, "sessions.json")

    @Synchronized
    fun all(): MutableList<JSONObject> {
        if (!index.exists()) return mutableListOf()
        return try {
            val a = JSONArray(index.readText())
            // Any non-object element throws and sends the whole index down the corrupt path.
            MutableList(a.length()) { a.getJSONObject(it) }
        } catch (e: Exception) {
            // Registre illisible : on le met à l'écart plutôt que de le détruire.
            index.renameTo(File(index.parentFile, "sessions.corrompu-${System.currentTimeMillis()}.json"))
            // After the rename no index exists, so the next write starts a fresh one.
            mutableListOf()
        }
    }

    @Synchronized
    private fun write(list: List<JSONObject>) {
        val tmp = File(index.parentFile, "sessions.json.tmp")
        // Writing a temporary file and renaming it replaces the index in one step rather than
        // rewriting it in place.
        tmp.writeText(JSONArray(list).toString())
        tmp.renameTo(index)
    }

    fun finalizedSorted(): List<JSONObject> =
        all().filter { it.optBoolean("finalized") }.sortedByDescending { it.optLong("at") }

    /**
     * Not locked itself; it returns a freshly parsed object, so changes to it are never saved.
     */
    fun find(id: String): JSONObject? = all().firstOrNull { it.optString("id") == id }

    fun newFile(kind: String, id: String): File =
        File(root, "$id.${if (kind == "video") "mp4" else "m4a"}")

    @Synchronized
    fun begin(id: String, name: String, kind: String, file: File,
              sources: List<String>, height: Int) {
        val list = all()
        // Duplicate ids are not checked; find and finish use the first match.
        list.add(JSONObject()
            .put("id", id).put("name", name)
            .put("at", System.currentTimeMillis())
            .put("kind", kind).put("ext", file.extension)
            .put("path", file.absolutePath)
            .put("ms", 0).put("size", 0).put("height", height)
            .put("sources", JSONArray(sources))
            .put("finalized", false))
        write(list)
    }

    @Synchronized
    fun finish(id: String, ms: Long): JSONObject? {
        val list = all()
        // An unknown id returns null without writing.
        val s = list.firstOrNull { it.optString("id") == id } ?: return null
        val f = File(s.getString("path"))
        s.put("size", if (f.exists()) f.length() else 0L)
            .put("ms", ms)
            .put("finalized", f.exists() && f.length() > 0)
        write(list)
        return s
    }

    @Synchronized
    fun rename(id: String, name: String) {
        val list = all()
        // Names are trimmed and cut to 120 characters. An unknown id still rewrites the unchanged
        // list.
        list.firstOrNull { it.optString("id") == id }?.put("name", name.trim().take(120))
        write(list)
    }

    @Synchronized
    fun delete(id: String): Boolean {
        val list = all()
        val s = list.firstOrNull { it.optString("id") == id } ?: return false
        val f = File(s.getString("path"))
        // A file that is already gone counts as deleted; a failed delete keeps the record and
        // returns false.
        if (f.exists() && !f.delete()) return false
        write(list.filterNot { it.optString("id") == id })
        return true
    }

    @Synchronized
    fun purgeInterrupted(): Int {
        val list = all()
        var removed = 0
        val kept = list.filter {
            // Every unfinalized entry loses its file here, including one that begin has only just
            // added.
            if (it.optBoolean("finalized")) true
            else { File(it.optString("path")).delete(); removed++; false }
        }
        // The index is rewritten only when something was removed; file delete results are not
        // counted.
        if (removed > 0) write(kept)
        return removed
    }
}
