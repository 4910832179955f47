package app.dorverex.field.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The one preferences file behind [UserPreferences]. The delegate keeps a single instance per
 * process; a second DataStore on the same file would fail when read.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")
