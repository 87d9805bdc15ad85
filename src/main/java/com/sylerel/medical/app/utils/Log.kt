/*
 * Wraps android.util.Log behind a minimum level, so calls below INFO write nothing, and e logs the
 * message with its throwable.
 */
package com.sylerel.medical.app.utils

import android.util.Log as AndroidLog

object Log {

    /**
     * Levels below this one are not written.
     */
    private const val MIN_LEVEL = AndroidLog.INFO

    /**
     * Relies on Android's level constants rising from VERBOSE to ASSERT.
     */
    fun isLevelEnabled(level: Int): Boolean = level >= MIN_LEVEL

    fun e(tag: String, throwable: Throwable, message: String) {
        if (isLevelEnabled(AndroidLog.ERROR)) {
            AndroidLog.e(tag, message, throwable)
        }
    }
}
