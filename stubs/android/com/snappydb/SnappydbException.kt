// Stand-in for SnappyDB's com.snappydb.SnappydbException. SnappyDB is a native (LevelDB, JNI)
// library that cannot load on a JVM, so the project's DB store is replaced; this is the error
// its reads throw.
package com.snappydb

class SnappydbException(message: String?, cause: Throwable? = null) : Exception(message, cause)
