/*
 * Stand-in for Couchbase Lite, which no registry here serves: its initialisation, keeping the
 * directory (the app's files dir) under which databases store their documents.
 */
package com.couchbase.lite

import android.content.Context
import java.io.File

object CouchbaseLite {
    internal lateinit var directory: File

    fun init(context: Context) {
        directory = context.filesDir
    }
}
