// Stand-in for SnappyDB's com.snappydb.SnappyDB builder. SnappyDB is a native (LevelDB, JNI)
// library that cannot load on a JVM; this builder opens the file-backed DB of this folder instead.
package com.snappydb

import android.content.Context
import java.io.File

class SnappyDB {

    class Builder(private val context: Context) {
        private var name: String = "snappydb"

        fun name(name: String): Builder {
            this.name = name
            return this
        }

        /**
         * Every builder for the same database file gets the same DB instance, so callers that lock
         * on it share one lock.
         */
        fun build(): DB {
            val file = File(context.filesDir, name)
            synchronized(opened) {
                return opened.getOrPut(file.absolutePath) { DB(file) }
            }
        }
    }

    companion object {
        private val opened = HashMap<String, DB>()
    }
}
