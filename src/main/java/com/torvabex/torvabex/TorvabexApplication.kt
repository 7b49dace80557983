/*
 * Sets up the process at launch: secondary dex files are installed when the base context attaches,
 * then onCreate publishes the application context statically and starts Stetho.
 */
package com.torvabex.torvabex

import android.content.Context

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.facebook.stetho.Stetho

class TorvabexApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        TorvabexApplication.applicationContext = this.applicationContext
        Stetho.initializeWithDefaults(this)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    companion object {
        var applicationContext: Context? = null
    }
}
