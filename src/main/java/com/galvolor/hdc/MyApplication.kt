/*
 * Stores the application context in a static lateinit field during the application's onCreate.
 */
package com.galvolor.hdc

import android.app.Application
import android.content.Context

class MyApplication : Application() {
    companion object {
        lateinit var appContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }
}
