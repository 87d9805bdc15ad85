/*
 * Checks the feature-module helper under Robolectric: the split-install manager reports no
 * installed modules, and the feature and module names are derived from one feature string.
 */
package com.sylerel.medical.app.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeaturesUtilsTest {

    @Test
    fun managerAnswersForTheAppAndTheModuleNamesComeFromTheFeatureString() {
        // The host installs no feature module.
        assertEquals(emptySet<String>(), FeaturesUtils.manager.installedModules)
        assertEquals("fts", FeaturesUtils.ftsFeatureName)
        // The module package is the app package with the feature name appended after a dot.
        assertEquals("com.soft24hours.encyclopedia.financial.markets.free.offline.fts", FeaturesUtils.ftsModulePackage)
    }
}
