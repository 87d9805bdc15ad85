/*
 * Launches the real activity under Robolectric and checks what its onCreate leaves behind: the
 * notification permission request and three enqueued reminders with growing delays. tearDown
 * resets WorkManager so later tests start clean.
 */
package com.sylerel.medical.app.ui.mainscreen

import android.Manifest

import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.sylerel.medical.app.application.MyApplication
import com.sylerel.medical.app.reminderTag
import com.sylerel.medical.app.resetWorkManager

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ItemsListActivityTest {

    @After
    fun tearDown() = resetWorkManager()

    @Test
    fun launchAsksForNotificationsAndSchedulesThreeReminders() {
        // setup() drives the activity through create, start and resume, so onCreate has already
        // scheduled the reminders.
        val activity = Robolectric.buildActivity(ItemsListActivity::class.java).setup().get()

        // Robolectric uses the manifest's application class, so MyApplication.onCreate has run and
        // its context is set.
        assertTrue(activity.application is MyApplication)
        // Holds only when the emulated SDK is 33 or higher, the only case in which the activity
        // makes this request.
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
        val workManager = WorkManager.getInstance(activity)
        // Tags count from 1, hence i + 1: reminder 1 waits 24 hours, reminder 2 48 and reminder 3
        // 96, and 24 hours is 86,400,000 ms.
        listOf(24L, 48L, 96L).forEachIndexed { i, hours ->
            val info = workManager.getWorkInfosByTag(reminderTag(i + 1)).get().single()
            assertEquals(WorkInfo.State.ENQUEUED, info.state)
            assertEquals(TimeUnit.HOURS.toMillis(hours), info.initialDelayMillis)
        }
    }
}
