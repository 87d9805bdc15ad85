/*
 * Checks ReminderWorker and its ReminderScheduler under Robolectric with the real WorkManager.
 * Simulated hours are passed on the main looper, and the posted notification and its channel are
 * read from the shadow NotificationManager. tearDown resets the singleton so each test gets a
 * fresh WorkManager. Helpers poll WorkInfo until the work reaches a finished state, since it may
 * finish after enqueue or the clock step returns.
 */
package com.sylerel.medical.app.ui.features.common.reminder

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.sylerel.medical.app.R
import com.sylerel.medical.app.reminderTag
import com.sylerel.medical.app.resetWorkManager
import com.sylerel.medical.app.ui.mainscreen.ItemsListActivity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import java.time.Duration
import java.util.UUID

/**
 * WorkManager's clock reads Robolectric's time only where its package is instrumented.
 */
@Config(instrumentedPackages = ["androidx.work"])
@RunWith(RobolectricTestRunner::class)
class ReminderWorkerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val workManager get() = WorkManager.getInstance(app)
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!

    /**
     * Runs after every test so the next one starts with a new WorkManager and an empty work
     * database.
     */
    @After
    fun tearDown() = resetWorkManager()

    /**
     * Delays of 1, 2 and 3 hours, so reminder n becomes due n hours after scheduling.
     */
    private fun schedule(rewrite: Boolean) = ReminderWorker.ReminderScheduler(app)
        .scheduleReminders("Title 1", "Text 1", 1, "Title 2", "Text 2", 2, "Title 3", "Text 3", 3, rewrite)

    /**
     * single() fails unless exactly one work item carries the tag, so this also checks that
     * rescheduling replaces work rather than adding to it.
     */
    private fun reminder(n: Int) = workManager.getWorkInfosByTag(reminderTag(n)).get().single()

    /**
     * Advances Robolectric's clock by the given hours while running the main looper; the class
     * config lets WorkManager's timing follow that clock.
     */
    private fun passHours(hours: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(hours))

    /**
     * Polls up to 500 times with 20 ms sleeps, about ten seconds, draining the main looper each
     * round. It returns the first finished state, which may be FAILED or CANCELLED as well as
     * SUCCEEDED.
     */
    private fun awaitFinished(id: UUID): WorkInfo.State {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = workManager.getWorkInfoById(id).get().state
            if (state.isFinished) return state
            Thread.sleep(20)
        }
        throw AssertionError("work $id did not finish")
    }

    private fun runWorker(vararg input: Pair<String, String>): WorkInfo.State {
        // Runs the worker at once with no delay and without the scheduler, so only its handling of
        // the input data is tested.
        val request = OneTimeWorkRequestBuilder<ReminderWorker>().setInputData(workDataOf(*input)).build()
        workManager.enqueue(request)
        return awaitFinished(request.id)
    }

    @Test
    fun eachReminderShowsItsNotificationWhenItsHoursHavePassed() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        schedule(rewrite = true)

        for (n in 1..3) {
            val info = reminder(n)
            // Delay in milliseconds: reminder 2 gives 2 × 3,600,000 = 7,200,000.
            assertEquals(n * 3_600_000L, info.initialDelayMillis)
            // One hour per pass: after pass n the clock is n hours past scheduling, exactly when
            // reminder n is due.
            passHours(1)
            assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished(info.id))

            // Every reminder posts under id 1, so each replaces the one before and the count stays
            // at one.
            val notification = shadowOf(notificationManager).getNotification(1)
            assertEquals(1, shadowOf(notificationManager).size())
            assertEquals("Title $n", notification.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Text $n", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        }
    }

    @Test
    fun notificationOpensTheListOnItsOwnChannel() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(ReminderWorker.KEY_TITLE to "Title", ReminderWorker.KEY_CONTENT_TEXT to "Text"))

        val notification = shadowOf(notificationManager).getNotification(1)
        val channel = notificationManager.getNotificationChannel(notification.channelId)
        assertEquals("reminder_channel_com.soft24hours.encyclopedia.financial.markets.free.offline", channel.id)
        assertEquals(app.getString(R.string.channel_reminder_title), channel.name)
        assertEquals(app.getString(R.string.channel_reminder_description), channel.description)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.importance)
        assertTrue(channel.shouldVibrate() && channel.shouldShowLights())
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Auto-cancel removes the notification once it is tapped.
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
        // The saved intent inside the content PendingIntent names the activity that a tap opens.
        assertEquals(ItemsListActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun nothingIsShownWithoutTextOrPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A missing content text still ends in SUCCEEDED; the worker just posts nothing.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(ReminderWorker.KEY_TITLE to "Title"))
        assertEquals(0, shadowOf(notificationManager).size())

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the permission denied, the work also succeeds but posts nothing.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(ReminderWorker.KEY_TITLE to "Title", ReminderWorker.KEY_CONTENT_TEXT to "Text"))
        assertEquals(0, shadowOf(notificationManager).size())
    }

    @Test
    fun rewriteFalseKeepsPendingRemindersAndRenewsFinishedOnes() {
        schedule(rewrite = true)
        val first = (1..3).map { reminder(it).id }
        // Only reminder 1 is due after one hour, and waiting for it makes sure it has finished
        // before rescheduling.
        passHours(1)
        awaitFinished(first[0])

        // With rewrite false, the finished reminder 1 is replaced by new enqueued work with a new
        // id, while pending reminders 2 and 3 keep theirs.
        schedule(rewrite = false)
        val second = (1..3).map { reminder(it).id }
        assertNotEquals(first[0], second[0])
        assertEquals(WorkInfo.State.ENQUEUED, reminder(1).state)
        assertEquals(first.drop(1), second.drop(1))

        // With rewrite true, all three are replaced, pending or not, each with a new id.
        schedule(rewrite = true)
        val third = (1..3).map { reminder(it) }
        third.forEachIndexed { i, info ->
            assertNotEquals(second[i], info.id)
            assertEquals(WorkInfo.State.ENQUEUED, info.state)
        }
    }
}
