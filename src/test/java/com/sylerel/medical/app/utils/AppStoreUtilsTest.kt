/*
 * Exercises AppStoreUtils against a fake package manager. Viewer activities are registered step by
 * step, and the intents the utilities start, or the toast they show, are read back from
 * Robolectric shadows. The order inside the first test matters, because each step adds one more
 * installed handler.
 */
package com.sylerel.medical.app.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStoreUtilsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    init {
        // Makes startActivity throw when no installed activity resolves the intent, so the
        // utility's fallback paths actually run.
        shadowOf(activity.application).checkActivities(true)
    }

    /**
     * Registers a fake activity under the given package that answers https VIEW intents.
     */
    private fun installViewer(packageName: String) {
        val component = ComponentName(packageName, "$packageName.Viewer")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(component)
            addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("https")
            })
        }
    }

    /**
     * Returns the next started intent and removes it from the queue, or null when nothing was
     * started.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun aboutOpensThePlayStoreThenABrowserThenSaysNeither() {
        AppStoreUtils.startPlayStoreForAppFromAbout(activity)
        // With no handler installed, nothing starts and a toast explains why.
        assertNull(started())
        assertEquals("Neither Google Play nor browser installed.", ShadowToast.getTextOfLatestToast())

        installViewer("org.example.browser")
        AppStoreUtils.startPlayStoreForAppFromAbout(activity)
        started().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(AppStoreUtils.appLink4About, it.dataString)
            // A null package means the intent is left for any browser to open.
            assertNull(it.`package`)
        }

        // Once a handler with the Play Store package exists, the same link is sent to that package
        // directly.
        installViewer("com.android.vending")
        AppStoreUtils.startPlayStoreForAppFromAbout(activity)
        started().let {
            assertEquals(AppStoreUtils.appLink4About, it.dataString)
            assertEquals("com.android.vending", it.`package`)
        }
    }

    @Test
    fun developerPageOpensThePublisherLink() {
        installViewer("com.android.vending")
        AppStoreUtils.startPlayStoreForDeveloper(activity)
        started().let {
            assertEquals("https://play.google.com/store/apps/developer?id=Sylerel", it.dataString)
            assertEquals("com.android.vending", it.`package`)
        }
    }
}
