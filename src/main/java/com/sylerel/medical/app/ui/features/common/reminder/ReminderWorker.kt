/*
 * Posts reminder notifications from background work and schedules three of them as one-shot
 * delayed WorkManager jobs. ReminderScheduler.scheduleReminders puts a title and text into each
 * job's input Data under KEY_TITLE and KEY_CONTENT_TEXT. It gives each job one of three reminder
 * names and enqueues it. When a job runs, doWork reads those keys back, makes sure the
 * notification channel exists, and posts a notification that opens ItemsListActivity. All
 * reminders share one notification id, so a later reminder replaces an earlier one still on
 * screen.
 */
package com.sylerel.medical.app.ui.features.common.reminder

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log as AndroidLog

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.android.billingclient.api.A_2
import com.sylerel.medical.app.R
import com.sylerel.medical.app.ui.mainscreen.ItemsListActivity
import com.sylerel.medical.app.utils.Log

import java.util.concurrent.TimeUnit

/**
 * WorkManager runs this Worker on a background thread, and its input must carry both keys or it
 * shows nothing.
 */
class ReminderWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    companion object {
        private const val TAG = "ReminderWorker"
        /**
         * Each name serves as both the tag and the unique work name of one job, so cancelling by
         * tag and enqueueing by name reach the same job.
         */
        private const val REMINDER_NAME_1 = "reminder_1_com.soft24hours.encyclopedia.financial.markets.free.offline"
        private const val REMINDER_NAME_2 = "reminder_2_com.soft24hours.encyclopedia.financial.markets.free.offline"
        private const val REMINDER_NAME_3 = "reminder_3_com.soft24hours.encyclopedia.financial.markets.free.offline"
        /**
         * These are default delays in hours, each counted from the moment of scheduling rather
         * than from the previous reminder. With the defaults, reminders fire about 24, 48 and 96
         * hours after scheduleReminders runs.
         */
        private const val REMINDER_1 = 24
        private const val REMINDER_2 = 48
        private const val REMINDER_3 = 96
        /**
         * Every reminder posts under this id.
         */
        private const val NOTIFICATION_ID = 1
        /**
         * FLAG_IMMUTABLE exists only from API 23. FLAG_UPDATE_CURRENT makes a repeated getActivity
         * call with the same request code and intent reuse the existing PendingIntent and update
         * its extras.
         */
        private val PENDING_INTENT_FLAGS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        /**
         * The scheduler writes these keys and doWork reads them, so both sides must use the same
         * strings.
         */
        const val KEY_TITLE = "title"
        const val KEY_CONTENT_TEXT = "content_text"
    }

    private val notificationManager = NotificationManagerCompat.from(context)
    private val channelId = "reminder_channel_com.soft24hours.encyclopedia.financial.markets.free.offline"

    override fun doWork(): Result {
        return try {
            val title = inputData.getString(KEY_TITLE)
            val contentText = inputData.getString(KEY_CONTENT_TEXT)

            // If either key is missing, the job still reports success and shows nothing. For a
            // one-shot job, both success and failure end it without a retry.
            if (title != null && contentText != null) {
                createNotificationChannel()
                showNotification(title, contentText)
            }

            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, e, "Error showing the reminder")
            Result.failure()
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26. Creating one with an id that already exists does not
        // add a second channel; it updates the name and description and keeps the settings the
        // user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            A_2.C()
            val channel = NotificationChannel(
                channelId,
                applicationContext.getString(R.string.channel_reminder_title),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = applicationContext.getString(R.string.channel_reminder_description)
            }
            // From API 26 the channel gives what DEFAULT_ALL gives the builder before it.
            channel.enableVibration(true)
            channel.enableLights(true)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun showNotification(title: String, contentText: String) {
        try {
            val intent = Intent(applicationContext, ItemsListActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            // The request code is always 0 and the intent is always the same, so every reminder
            // shares one PendingIntent.
            val pendingIntent = PendingIntent.getActivity(
                applicationContext,
                0,
                intent,
                PENDING_INTENT_FLAGS
            )

            // Below API 26 there is no channel, so the builder's priority and defaults supply
            // sound, vibration and lights.
            val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(applicationContext, channelId)
            } else {
                NotificationCompat.Builder(applicationContext)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
            }

            val notification = notificationBuilder
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(contentText)
                .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()

            // Without this permission the notification is dropped silently, and doWork still
            // returns success.
            if (ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                notificationManager.notify(NOTIFICATION_ID, notification)
            }
        } catch (e: Throwable) {
            Log.e(TAG, e, "Error posting the reminder notification")
        }
    }

    /**
     * Being nested lets it use the companion's private reminder names and default delays.
     */
    class ReminderScheduler(context: Context) {
        private val workManager: WorkManager = WorkManager.getInstance(context)

        private fun cancelExistingReminders() {
            workManager.cancelAllWorkByTag(REMINDER_NAME_1)
            workManager.cancelAllWorkByTag(REMINDER_NAME_2)
            workManager.cancelAllWorkByTag(REMINDER_NAME_3)
        }

        /**
         * Blocks on the future until WorkManager answers. It returns true only if at least one job
         * with this tag is enqueued, running or blocked. Any error counts as no schedule, so the
         * caller enqueues the job again.
         */
        private fun isScheduleExists(workName: String): Boolean {
            val future = workManager.getWorkInfosByTag(workName)
            return try {
                val workInfos = future.get()

                workInfos.isNotEmpty() && workInfos.any {
                    !it.state.isFinished
                }
            } catch (e: Exception) {
                if (Log.isLevelEnabled(AndroidLog.ERROR)) {
                    AndroidLog.e(TAG, "Error checking schedule existence: ${e.message}")
                }
                false
            }
        }

        /**
         * The defaulted parameters come before required ones, so callers must use named arguments
         * to keep a default delay. With rewrite true, all three jobs are cancelled and replaced.
         * With rewrite false, reminders still pending are kept and only the missing ones are
         * added.
         */
        fun scheduleReminders(
            title1: String,
            contentText1: String,
            intervalHours1: Int = REMINDER_1,
            title2: String,
            contentText2: String,
            intervalHours2: Int = REMINDER_2,
            title3: String,
            contentText3: String,
            intervalHours3: Int = REMINDER_3,
            rewrite: Boolean
        ) {

            if (rewrite) {
                cancelExistingReminders()
            }

            val data1 = Data.Builder()
                .putString(KEY_TITLE, title1)
                .putString(KEY_CONTENT_TEXT, contentText1)
                .build()
            val data2 = Data.Builder()
                .putString(KEY_TITLE, title2)
                .putString(KEY_CONTENT_TEXT, contentText2)
                .build()
            val data3 = Data.Builder()
                .putString(KEY_TITLE, title3)
                .putString(KEY_CONTENT_TEXT, contentText3)
                .build()

            // NOT_REQUIRED adds no network condition, so only the delay decides when a job runs.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build()

            val workRequest1 = OneTimeWorkRequestBuilder<ReminderWorker>()
                .setInitialDelay(intervalHours1.toLong(), TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInputData(data1)
                .addTag(REMINDER_NAME_1)
                .build()

            val workRequest2 = OneTimeWorkRequestBuilder<ReminderWorker>()
                .setInitialDelay(intervalHours2.toLong(), TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInputData(data2)
                .addTag(REMINDER_NAME_2)
                .build()

            val workRequest3 = OneTimeWorkRequestBuilder<ReminderWorker>()
                .setInitialDelay(intervalHours3.toLong(), TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInputData(data3)
                .addTag(REMINDER_NAME_3)
                .build()

            val requests = listOf(
                REMINDER_NAME_1 to workRequest1,
                REMINDER_NAME_2 to workRequest2,
                REMINDER_NAME_3 to workRequest3
            )

            // For example, with rewrite false, if reminder 1 is still enqueued and reminder 2 has
            // already run, only reminders 2 and 3 are enqueued. REPLACE then swaps out any
            // finished entry under the same name.
            requests.forEach { (name, request) ->
                if (rewrite || !isScheduleExists(name)) {
                    workManager.enqueueUniqueWork(
                        name,
                        ExistingWorkPolicy.REPLACE,
                        request
                    )
                }
            }
        }
    }
}
