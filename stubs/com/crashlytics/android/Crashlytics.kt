// Stand-in for Fabric's Crashlytics, which no registry here serves: a crash-reporting service is not
// rebuilt, so the exception is only written to the log.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    fun logException(throwable: Throwable) {
        Log.e("Crashlytics", "logged exception", throwable)
    }
}
