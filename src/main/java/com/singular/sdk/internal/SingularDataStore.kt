package com.singular.sdk.internal

import android.content.Context
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * Internal helper to expose a small synchronous SharedPreferences-like API
 * backed by Jetpack DataStore Preferences for the Singular SDK.
 *
 * Semantics:
 * - Synchronous reads: getters return from an in-memory cache, which is initialized
 *   from DataStore (with migration from SharedPreferences).
 * - Asynchronous writes: updates are applied to the in-memory cache synchronously and
 *   then persisted to DataStore in a background coroutine (no runBlocking on edit).
 * - remove(key): removes from cache and asynchronously removes from DataStore.
 * - contains/getX/etc. use the loaded cache; if cache isn't loaded yet, we block once
 *   on first access to load it, but subsequent calls are O(1).
 *
 * If persistence fails for any reason, cache-based reads will still work for the
 * lifetime of the process and the failure will be logged.
 */
class SingularDataStore private constructor(
  context: Context,
  private val name: String
) {
  private val appContext = context.applicationContext

  // Scope for DataStore internals (used when building the store)
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  // Dedicated write scope with a single worker to preserve ordering.
  private val writeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

  // Create the DataStore backed by a preferences file with same name and migrate existing SharedPreferences
  private val dataStore = PreferenceDataStoreFactory.create(
    scope = scope,
    produceFile = { appContext.preferencesDataStoreFile(name) },
    migrations = listOf(SharedPreferencesMigration(appContext, name))
  )

  // In-memory cache for synchronous reads/writes. Null until first load.
  @Volatile
  private var cache: Preferences? = null

  // When DataStore fails (e.g. CorruptionException), fall back to plain SharedPreferences
  // so that reads/writes still work for the lifetime of the process.
  @Volatile
  private var usingLegacyPrefs = false

  /**
   * Load the first snapshot of preferences, switching to the legacy
   * SharedPreferences backend if DataStore fails.
   *
   * Centralises the fallback policy: if DataStore.data fails (e.g. CorruptionException),
   * any write through it would silently drop user data until process death. Instead,
   * we read from plain SharedPreferences — which uses the same file name via
   * [SharedPreferencesMigration] — and write to SharedPreferences for this instance's
   * lifetime, so the SDK keeps functioning. The next process start retries DataStore.
   */
  private val loadInitialSnapshot: Preferences
    get() = try {
      // A successful load clears the fallback flag, so writes go to DataStore.
      runBlocking { dataStore.data.first() }.also { usingLegacyPrefs = false }
    } catch (t: Throwable) {
      logger.error("SingularDataStore init failed for '$name'; falling back to SharedPreferences", t)
      usingLegacyPrefs = true
      readLegacyPreferences(name)
    }

  private val loadedCache: Preferences
    get() = cache ?: synchronized(this) {
      // Double-checked load: the volatile read skips the lock once a snapshot exists, and the
      // second check under the lock makes concurrent first callers share one load instead of each
      // blocking on DataStore.
      cache ?: loadInitialSnapshot.also { cache = it }
    }

  private fun readLegacyPreferences(name: String): Preferences = try {
    val sp = appContext.getSharedPreferences(name, Context.MODE_PRIVATE)
    val prefs = mutablePreferencesOf()
    // Only String, Int, Long and Boolean values are copied. Entries of other types, such as Float
    // or string sets, are skipped.
    sp.all.forEach { (key, value) ->
      when (value) {
        is String -> prefs[stringPreferencesKey(key)] = value
        is Int -> prefs[intPreferencesKey(key)] = value
        is Long -> prefs[longPreferencesKey(key)] = value
        is Boolean -> prefs[booleanPreferencesKey(key)] = value
      }
    }
    prefs
  } catch (t: Throwable) {
    logger.error("Reading legacy SharedPreferences failed for '$name'", t)
    // On failure the cache starts empty, so every getter returns its default value.
    emptyPreferences()
  }

  private fun removeLegacyPreferences(keys: List<String>) {
    try {
      val editor = appContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
      keys.forEach { editor.remove(it) }
      editor.apply()
    } catch (t: Throwable) {
      logger.error("SharedPreferences remove failed for '$name'", t)
    }
  }

  @Synchronized
  private fun <T : Any> write(key: Preferences.Key<T>, value: T) {
    // Runs under this instance's monitor, the same one loadedCache locks, so a first write can
    // load the cache without deadlock. A new snapshot replaces the old one whole, so lock-free
    // readers never see a half-applied edit.
    cache = loadedCache.toMutablePreferences().apply { this[key] = value }
    // writeScope runs one job at a time, so DataStore edits land in call order. The legacy branch
    // instead queues the write to SharedPreferences through apply() before returning.
    if (usingLegacyPrefs) writeLegacyPreference(key.name, value) else writeScope.launch {
      try {
        dataStore.edit { it[key] = value }
      } catch (t: Throwable) {
        logger.error("DataStore write failed", t)
      }
    }
  }

  private fun writeLegacyPreference(key: String, value: Any) {
    try {
      val editor = appContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
      when (value) {
        is String -> editor.putString(key, value)
        is Int -> editor.putInt(key, value)
        is Long -> editor.putLong(key, value)
        is Boolean -> editor.putBoolean(key, value)
      }
      editor.apply()
    } catch (t: Throwable) {
      logger.error("SharedPreferences write failed for '$name'", t)
    }
  }

  /**
   * Matches by name alone, whatever type the value was stored under.
   */
  fun contains(key: String): Boolean =
    loadedCache.asMap().keys.any { it.name == key }

  fun getBoolean(key: String, defaultValue: Boolean): Boolean =
    loadedCache[booleanPreferencesKey(key)] ?: defaultValue

  fun getInt(key: String, defaultValue: Int): Int =
    loadedCache[intPreferencesKey(key)] ?: defaultValue

  fun getLong(key: String, defaultValue: Long): Long =
    loadedCache[longPreferencesKey(key)] ?: defaultValue

  fun getString(key: String, defaultValue: String?): String? =
    loadedCache[stringPreferencesKey(key)] ?: defaultValue

  /**
   * Eagerly initialize the in-memory cache from DataStore on a background thread.
   * This can be called during SDK start to reduce first-access latency.
   */
  fun preload() {
    // The first load blocks inside runBlocking, so it runs on an IO thread here rather than on the
    // caller's thread.
    scope.launch {
      try {
        loadedCache
      } catch (t: Throwable) {
        logger.error("SingularDataStore preload failed for '$name'", t)
      }
    }
  }

  fun putBoolean(key: String, value: Boolean) = write(booleanPreferencesKey(key), value)

  fun putInt(key: String, value: Int) = write(intPreferencesKey(key), value)

  fun putLong(key: String, value: Long) = write(longPreferencesKey(key), value)

  fun putString(key: String, value: String) {
    write(stringPreferencesKey(key), value)
  }

  @Synchronized
  fun remove(key: String) {
    // Every typed key with this name is collected, so a value stored as Int and one stored as
    // String under the same name are both removed.
    val keys = loadedCache.asMap().keys.filter { it.name == key }
    // Nothing matches, so neither the cache nor disk is touched.
    if (keys.isEmpty()) return

    cache = loadedCache.toMutablePreferences().apply { keys.forEach { remove(it) } }
    if (usingLegacyPrefs) removeLegacyPreferences(keys.map { it.name }) else writeScope.launch {
      try {
        dataStore.edit { prefs -> keys.forEach { prefs.remove(it) } }
      } catch (t: Throwable) {
        logger.error("DataStore remove failed", t)
      }
    }
  }

  companion object {
    private val instances = ConcurrentHashMap<String, SingularDataStore>()

    @JvmStatic
    fun get(context: Context, name: String): SingularDataStore =
      instances[name] ?: synchronized(instances) {
        // One instance per name keeps one DataStore per file. Only the first caller's context is
        // used, and later ones for the same name are ignored.
        instances[name] ?: SingularDataStore(context, name).also { instances[name] = it }
      }
  }
}
