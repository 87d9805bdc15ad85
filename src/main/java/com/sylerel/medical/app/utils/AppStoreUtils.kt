/*
 * Builds Google Play links for one fixed app and its publisher, and opens them. Each link getter
 * rebuilds its string on every access, and the tagged variants carry an extra referrer parameter.
 * Both launcher methods send a view intent pinned to the Play Store app. If that app is missing,
 * they retry the same intent unpinned so any handler, usually a browser, can take it. A toast is
 * shown only when nothing can open the link.
 */
package com.sylerel.medical.app.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.sylerel.medical.app.R
import com.sylerel.medical.app.application.MyApplication

object AppStoreUtils {

    @JvmStatic
    val appLink: String
        get() = "https://play.google.com/store/apps/details?id=com.soft24hours.encyclopedia.financial.markets.free.offline"

    /**
     * The referrer value is percent-encoded so its inner = and & stay inside the one referrer
     * parameter instead of splitting the outer query.
     */
    @JvmStatic
    val appLink4Pdf: String
        get() = "https://play.google.com/store/apps/details?id=com.soft24hours.encyclopedia.financial.markets.free.offline&referrer=utm_source%3Dourapps%26utm_term%3Dpdf"

    val appLink4About: String
        get() = "https://play.google.com/store/apps/details?id=com.soft24hours.encyclopedia.financial.markets.free.offline&referrer=utm_source%3Dourapps%26utm_term%3Dabout"

    val appLink4Share: String
        get() = "https://share-link.example/finmarkets"

    /**
     * Reads the account id from string resources on each call, which is why a Context is required.
     */
    fun getPublisherLink(context: Context): String {
        return "https://play.google.com/store/apps/developer?id=" + context.getString(R.string.google_play_account)
    }


    fun startPlayStoreForAppFromAbout(context: Context) {
        // appendQueryParameter encodes the referrer value, so this uri carries the same encoded
        // referrer as appLink4About.
        val uri = Uri.Builder()
                .scheme("https")
                .authority("play.google.com")
                .path("store/apps/details")
                .appendQueryParameter("id", "com.soft24hours.encyclopedia.financial.markets.free.offline")
                .appendQueryParameter("referrer", "utm_source=ourapps&utm_term=about")
                .build()
        // Pinning to the Play Store package skips any app chooser and opens the listing directly.
        val intent = Intent(Intent.ACTION_VIEW, uri)
                .setPackage("com.android.vending")
        try {
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            // setPackage(null) mutates the same intent, clearing the pin so any activity that
            // handles https links can resolve it.
            try {
                // Fallback: open in browser
                context.startActivity(intent.setPackage(null))
            } catch (exo: ActivityNotFoundException) {
                // The toast goes through the application object, not the passed context.
                MyApplication.showToast("Neither Google Play nor browser installed.")
            }
        }
    }

    fun startPlayStoreForDeveloper(context: Context) {
        // Uses the same two-step fallback as the about launcher, but with the publisher page link.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getPublisherLink(context)))
                .setPackage("com.android.vending")
        try {
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            try {
                // Fallback: open in browser
                context.startActivity(intent.setPackage(null))
            } catch (exo: ActivityNotFoundException) {
                MyApplication.showToast("Neither Google Play nor browser installed.")
            }
        }
    }

}
