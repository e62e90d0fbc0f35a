/*
 * Runs a named store end to end under Robolectric. It writes one value of each supported type and
 * reads each back with a default. It then checks contains before and after remove, printing every
 * result instead of asserting.
 */
package com.singular.sdk.internal

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's example: run with `mvn -q test -Dtest=SingularDataStoreExample`. */
@RunWith(RobolectricTestRunner::class)
class SingularDataStoreExample {
  @Test
  fun example() {
    val store = SingularDataStore.get(RuntimeEnvironment.getApplication(), "example")
    store.putBoolean("enabled", true)
    store.putInt("count", 3)
    // This millisecond epoch value is beyond Int range, so it needs the long setter and getter.
    store.putLong("installTime", 1_700_000_000_000L)
    store.putString("userId", "user-42")
    println("enabled = ${store.getBoolean("enabled", false)}")
    println("count = ${store.getInt("count", 0)}")
    println("installTime = ${store.getLong("installTime", 0L)}")
    println("userId = ${store.getString("userId", null)}")
    println("contains(userId) = ${store.contains("userId")}")
    // A key that was never written should report false here.
    println("contains(missing) = ${store.contains("missing")}")
    store.remove("userId")
    // Once the key is removed, the getter falls back to the caller's default, so this should print
    // null.
    println("after remove, userId = ${store.getString("userId", null)}")
    println("after remove, contains(userId) = ${store.contains("userId")}")
  }
}
