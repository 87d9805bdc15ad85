/*
 * Test helpers: reminderTag builds the WorkManager tag of reminder n, and resetWorkManager tears
 * down the WorkManager singleton between Robolectric tests.
 */
package com.sylerel.medical.app

import androidx.work.impl.WorkManagerImpl

fun reminderTag(n: Int) = "reminder_${n}_com.soft24hours.encyclopedia.financial.markets.free.offline"

/**
 * WorkManager keeps its instance in static fields, which outlive each test's application: its
 * database is closed and the next test makes a new one.
 */
fun resetWorkManager() {
    WorkManagerImpl.getInstance()?.workDatabase?.close()
    WorkManagerImpl.setDelegate(null)
    // Reflection reaches the field so the next getInstance initialises a fresh instance from the
    // new application.
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
}
