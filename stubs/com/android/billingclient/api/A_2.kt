// Stand-in for the billing library, which the registry does not serve. It always answers unpaid.
package com.android.billingclient.api

object A_2 {
    fun C(): Boolean = false
}
