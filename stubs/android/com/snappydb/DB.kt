// Stand-in for SnappyDB's com.snappydb.DB. SnappyDB is a native (LevelDB, JNI) library that
// cannot load on a JVM. This store keeps key -> Gson JSON in memory, sorted by key like LevelDB,
// and persists every write to a journal file (one JSON line per put or delete) that is replayed
// and compacted when the database is opened.
package com.snappydb

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.TreeMap

class DB internal constructor(private val file: File) {

    private val gson = Gson()
    private val values = TreeMap<String, String>()

    init {
        if (file.exists()) {
            file.forEachLine { line ->
                if (line.isNotBlank()) {
                    val entry = JsonParser.parseString(line).asJsonObject
                    val key = entry.get(KEY).asString
                    val value = entry.get(VALUE)
                    if (value == null || value.isJsonNull) {
                        values.remove(key)
                    } else {
                        values[key] = value.asString
                    }
                }
            }
        }
        // Compact the journal to one line per stored key
        file.parentFile?.mkdirs()
        file.writeText("")
        values.forEach { (key, value) -> append(key, value) }
    }

    @Synchronized
    fun put(key: String, value: Any) {
        val json = gson.toJson(value)
        values[key] = json
        append(key, json)
    }

    @Synchronized
    fun <T> getObject(key: String, className: Class<T>): T {
        val json = values[key] ?: throw SnappydbException("Key not found: $key")
        val value = try {
            gson.fromJson(json, className)
        } catch (e: JsonParseException) {
            throw SnappydbException("Value of $key does not read as ${className.name}", e)
        }
        return value ?: throw SnappydbException("Value of $key does not read as ${className.name}")
    }

    /**
     * The keys that start with prefix, in key order.
     */
    @Synchronized
    fun findKeys(prefix: String): Array<String> {
        return values.tailMap(prefix).keys.takeWhile { it.startsWith(prefix) }.toTypedArray()
    }

    @Synchronized
    fun del(key: String) {
        if (values.remove(key) != null) {
            append(key, null)
        }
    }

    private fun append(key: String, value: String?) {
        val entry = JsonObject()
        entry.addProperty(KEY, key)
        entry.addProperty(VALUE, value)
        try {
            FileWriter(file, true).use { it.write(entry.toString() + "\n") }
        } catch (e: IOException) {
            throw SnappydbException("Could not write ${file.path}", e)
        }
    }

    companion object {
        private const val KEY = "k"
        private const val VALUE = "v"
    }
}
