/*
 * Supplies a shared split-install manager and the names of one on-demand feature module. The
 * manager is created once, on first access, from the application context. The name getters reread
 * the string resource on each access, and the module package appends it to a fixed prefix.
 */
package com.sylerel.medical.app.utils

import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.sylerel.medical.app.R
import com.sylerel.medical.app.application.MyApplication

object FeaturesUtils {

    const val ftsResourceName = "fts"

    val manager: SplitInstallManager by lazy { SplitInstallManagerFactory.create(MyApplication.getAppContext()) }

    val ftsFeatureName: String
        get() = MyApplication.getAppContext().getString(R.string.fts_feature)

    val ftsModulePackage: String
        get() = "com.soft24hours.encyclopedia.financial.markets.free.offline." + MyApplication.getAppContext().resources.getString(R.string.fts_feature)

}
