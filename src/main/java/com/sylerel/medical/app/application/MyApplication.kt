/*
 * Keeps the application context in a static field set in onCreate, so getAppContext and showToast
 * work only after the application has started, and gives WorkManager a default configuration.
 */
package com.sylerel.medical.app.application

import android.app.Application
import android.content.Context
import android.widget.Toast

import androidx.work.Configuration

class MyApplication : Application(), Configuration.Provider {

    companion object {
        private lateinit var appContext: Context

        @JvmStatic
        fun getAppContext(): Context = appContext

        /**
         * Throws if called before onCreate, because appContext is lateinit.
         */
        fun showToast(text: String) {
            Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * WorkManager initialises on demand from this, since no library manifest adds its provider.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }
}
