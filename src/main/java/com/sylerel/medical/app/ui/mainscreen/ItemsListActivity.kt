/*
 * On every creation, asks for the notification permission where the platform requires it, then
 * schedules three reminder notifications through ReminderWorker. Titles and texts come from string
 * resources, and the delays are left at the scheduler's defaults, which the activity test expects
 * to be 24, 48 and 96 hours.
 */
package com.sylerel.medical.app.ui.mainscreen

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import com.sylerel.medical.app.R
import com.sylerel.medical.app.ui.features.common.reminder.ReminderWorker

class ItemsListActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 33 notifications need this runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The request does not wait for an answer, so the scheduling below runs in the same
            // onCreate whatever the user decides. The worker test shows that nothing is posted
            // while the permission is missing.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }

        // Every start moves the reminders forward, counting from now.
        ReminderWorker.ReminderScheduler(this).scheduleReminders(
            title1 = getString(R.string.reminder_title_1),
            contentText1 = getString(R.string.reminder_text_1),
            title2 = getString(R.string.reminder_title_2),
            contentText2 = getString(R.string.reminder_text_2),
            title3 = getString(R.string.reminder_title_3),
            contentText3 = getString(R.string.reminder_text_3),
            rewrite = true
        )
    }
}
