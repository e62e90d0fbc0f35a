/*
 * Checks the named store's contract under Robolectric: one instance per name, and typed getters
 * that return caller defaults for absent keys. It also covers writes that reach a preferences file
 * in call order, and contains and remove by key name. Finally it covers migration from a
 * SharedPreferences file of the same name, including the fallback when the store's file is
 * corrupt. Tests that must see the disk read the file back with DataStore's serializer rather than
 * through the store.
 */
package com.singular.sdk.internal

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesSerializer
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import kotlinx.coroutines.runBlocking
import okio.buffer
import okio.source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Stores live for the whole process, one per name, so each test takes its own name.
@RunWith(RobolectricTestRunner::class)
class SingularDataStoreTest {
  private val context: Context = RuntimeEnvironment.getApplication()

  /**
   * This is the path under filesDir where the tests expect the store called name to persist;
   * awaitFile and the corrupt-file test both rely on it.
   */
  private fun file(name: String) = File(context.filesDir, "datastore/$name.preferences_pb")

  // Writes land on a background thread: polls the file until it satisfies [done], and returns what it holds.
  private fun awaitFile(name: String, done: (Preferences) -> Boolean): Preferences {
    val file = file(name)
    // The budget is ten seconds; with 20 ms sleeps this allows roughly 500 polls before check
    // throws.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
      if (file.exists()) {
        // Decodes the file with DataStore's own PreferencesSerializer, so the test sees what a
        // fresh load would see; runBlocking is needed because readFrom suspends.
        val prefs = runBlocking { file.source().buffer().use { PreferencesSerializer.readFrom(it) } }
        if (done(prefs)) return prefs
      }
      // Once the deadline passes, check throws IllegalStateException, which fails the test with
      // the file path in the message.
      check(System.currentTimeMillis() < deadline) { "$file never matched" }
      Thread.sleep(20)
    }
  }

  @Test
  fun getReturnsOneStorePerName() {
    val store = SingularDataStore.get(context, "shared")
    // The same name must return the identical instance, not merely an equal one, while a different
    // name gets a separate store.
    assertSame(store, SingularDataStore.get(context, "shared"))
    assertNotSame(store, SingularDataStore.get(context, "shared-other"))
  }

  @Test
  fun putAndGetEachTypeWithDefaultsForAbsentKeys() {
    val store = SingularDataStore.get(context, "types")
    store.putBoolean("b", true)
    store.putInt("i", 7)
    // 1 shl 40 is 1_099_511_627_776, beyond Int range, so a long cut down to an int would fail
    // this round trip.
    store.putLong("l", 1L shl 40)
    store.putString("s", "text")
    // The reads follow the puts with no wait for the file, so the test requires written values to
    // be readable at once.
    assertTrue(store.getBoolean("b", false))
    assertEquals(7, store.getInt("i", 0))
    assertEquals(1L shl 40, store.getLong("l", 0L))
    assertEquals("text", store.getString("s", null))

    // Absent keys return whatever default the caller passes, such as true or -1, not a fixed zero
    // value.
    assertTrue(store.getBoolean("absent", true))
    assertEquals(-1, store.getInt("absent", -1))
    assertEquals(-1L, store.getLong("absent", -1L))
    assertNull(store.getString("absent", null))
  }

  @Test
  fun writesReachTheFileInCallOrder() {
    val store = SingularDataStore.get(context, "persist")
    store.putString("k", "first")
    store.putString("k", "last")
    store.putInt("after", 1)
    // Writes land in call order, so the file that holds the last write also holds the earlier ones.
    val prefs = awaitFile("persist") { it[intPreferencesKey("after")] == 1 }
    assertEquals("last", prefs[stringPreferencesKey("k")])
  }

  @Test
  fun containsMatchesByNameWhateverTheType() {
    val store = SingularDataStore.get(context, "contains")
    store.putInt("number", 1)
    store.putString("text", "x")
    // Keys are matched by name alone, so an int key and a string key both count even though reads
    // are typed.
    assertTrue(store.contains("number"))
    assertTrue(store.contains("text"))
    assertFalse(store.contains("absent"))
  }

  @Test
  fun removeDropsTheValueFromStoreAndFileAndIgnoresAbsentNames() {
    val store = SingularDataStore.get(context, "remove")
    store.putInt("gone", 1)
    store.putString("keep", "kept")
    // Waits until both values are on disk, so the later remove is checked against persisted state
    // rather than pending writes.
    awaitFile("remove") { it[intPreferencesKey("gone")] == 1 && it[stringPreferencesKey("keep")] == "kept" }

    store.remove("gone")
    // Removing a name that was never stored must not throw or disturb other keys.
    store.remove("absent")
    assertFalse(store.contains("gone"))
    assertEquals(0, store.getInt("gone", 0))
    assertEquals("kept", store.getString("keep", null))
    // This second wait shows that the removal itself is persisted and that 'keep' is left
    // untouched.
    awaitFile("remove") { !it.contains(intPreferencesKey("gone")) && it[stringPreferencesKey("keep")] == "kept" }
  }

  @Test
  fun preloadMigratesInTheBackgroundBeforeAnyGetter() {
    // commit writes the legacy SharedPreferences synchronously, so they exist before the store is
    // first obtained.
    context.getSharedPreferences("preload", Context.MODE_PRIVATE).edit().putString("legacy", "v").commit()
    // No getter is called, so the file appearing with 'legacy' shows that preload alone starts the
    // migration in the background.
    SingularDataStore.get(context, "preload").preload()
    awaitFile("preload") { it[stringPreferencesKey("legacy")] == "v" }
  }

  @Test
  fun sharedPreferencesAreMigratedOnFirstAccess() {
    context.getSharedPreferences("migrate", Context.MODE_PRIVATE).edit().putString("s", "old").putInt("i", 2).commit()
    val store = SingularDataStore.get(context, "migrate")
    // The first read must already return migrated values, so migration has to finish before the
    // getter answers.
    assertEquals("old", store.getString("s", null))
    assertEquals(2, store.getInt("i", 0))
  }

  @Test
  fun corruptFileFallsBackToSharedPreferences() {
    // Writes a preferences file the store cannot parse, creating its datastore directory first.
    file("corrupt").apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(0x7f, 0x01, 0x02, 0x03))
    val legacy = context.getSharedPreferences("corrupt", Context.MODE_PRIVATE)
    legacy.edit()
      .putString("s", "old").putInt("i", 2).putLong("l", 3L).putBoolean("b", true)
      .putFloat("f", 1.5f).putStringSet("set", setOf("a")).commit()

    val store = SingularDataStore.get(context, "corrupt")
    assertEquals("old", store.getString("s", null))
    assertEquals(2, store.getInt("i", 0))
    assertEquals(3L, store.getLong("l", 0L))
    assertTrue(store.getBoolean("b", false))
    // Float and string-set entries are not exposed, even when the store reads from
    // SharedPreferences.
    assertFalse(store.contains("f"))
    assertFalse(store.contains("set"))

    store.putString("new", "x")
    store.remove("s")
    // In fallback, writes and removes go to SharedPreferences and are visible on the legacy object
    // without any wait.
    assertEquals("x", legacy.getString("new", null))
    assertFalse(legacy.contains("s"))
  }
}
