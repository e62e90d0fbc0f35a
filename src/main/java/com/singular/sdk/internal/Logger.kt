/*
 * Routes SDK errors and their throwables to Log.e through one shared instance.
 */
package com.singular.sdk.internal

import android.util.Log

/** The SDK's internal log, written to logcat under the tag "Singular". */
internal class Logger {
  fun error(message: String, t: Throwable) {
    Log.e("Singular", message, t)
  }
}

internal val logger = Logger()
