package app.dorverex.field.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import app.dorverex.field.location.position.ReceiverDevice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists login state, the last-selected receiver, the correction source directory,
 * permission flags, the server base URL, and the current selected project.
 */
class UserPreferences(private val context: Context) {

    /** The store behind every key below; the `UserPreferences.*` extensions in this package use it. */
    internal val dataStore: DataStore<Preferences> get() = context.dataStore

    // ── Auth ───────────────────────────────────────────────────────────────

    val authToken: Flow<String?> = context.dataStore.data.map { it[KEY_AUTH_TOKEN] }
    val userId: Flow<Long?> = context.dataStore.data.map { it[KEY_USER_ID] }
    val userEmail: Flow<String?> = context.dataStore.data.map { it[KEY_USER_EMAIL] }
    val userName: Flow<String?> = context.dataStore.data.map { it[KEY_USER_NAME] }
    val userRole: Flow<String?> = context.dataStore.data.map { it[KEY_USER_ROLE] }
    val organisation: Flow<String?> = context.dataStore.data.map { it[KEY_ORGANISATION] }
    /** Base URL of the server, or null when it has not been set. */
    val serverUrl: Flow<String?> = context.dataStore.data.map { it[KEY_SERVER_URL] }

    // ── Selected project ───────────────────────────────────────────────────

    val selectedProjectId: Flow<Long?> = context.dataStore.data.map { it[KEY_SELECTED_PROJECT_ID] }
    val selectedProjectName: Flow<String?> = context.dataStore.data.map { it[KEY_SELECTED_PROJECT_NAME] }
    val selectedProjectRole: Flow<String?> = context.dataStore.data.map { it[KEY_SELECTED_PROJECT_ROLE] }
    /**
     * A stored but empty token counts as logged out, the same as no token.
     */
    val isLoggedIn: Flow<Boolean> = context.dataStore.data.map { !it[KEY_AUTH_TOKEN].isNullOrEmpty() }

    // ── Permissions ────────────────────────────────────────────────────────

    val hasRequestedPermissions: Flow<Boolean> =
        context.dataStore.data.map { it[KEY_PERMISSIONS_REQUESTED] ?: false }

    // ── Correction directory (JSON string) ─────────────────────────────────

    val correctionDirectoryJson: Flow<String?> = context.dataStore.data.map { it[KEY_CORRECTION_DIRECTORY] }

    // ── Last selected receiver ─────────────────────────────────────────────

    val lastReceiverAddress: Flow<String?> = context.dataStore.data.map { it[KEY_LAST_RECEIVER_ADDRESS] }

    /**
     * The saved receivers, remembered by address with their name.
     * Each entry is stored as `ADDRESS<SEP>name` in a string set; entries are added via
     * [addSavedReceiver] and pruned via [removeSavedReceiver].
     */
    val savedReceivers: Flow<List<ReceiverDevice>> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_SAVED_RECEIVERS]?.mapNotNull { entry ->
                val address = entry.substringBefore(RECEIVER_SEPARATOR)
                // An entry with no separator yields its whole text as the address, and
                // substringAfter then falls back to "", so the name falls back to the address.
                // Entries whose address part is blank are dropped rather than surfaced as devices.
                if (address.isBlank()) null
                else ReceiverDevice(entry.substringAfter(RECEIVER_SEPARATOR, "").ifEmpty { address }, address)
            } ?: emptyList()
        }

    // ── NTRIP caster settings ──────────────────────────────────────────────
    // Stored per correction source, keyed by the correction source's id.

    /** The last-chosen caster mountpoint for [sourceId], or null if none. */
    fun ntripMountpoint(sourceId: String): Flow<String?> =
        context.dataStore.data.map { it[ntripMountKey(sourceId)] }

    /** The stored caster username for [sourceId], or null if none. */
    fun ntripUsername(sourceId: String): Flow<String?> =
        context.dataStore.data.map { it[ntripUserKey(sourceId)] }

    // ── Write helpers ──────────────────────────────────────────────────────

    suspend fun saveLoginInfo(
        token: String,
        userId: Long,
        email: String,
        name: String,
        role: String,
        organisation: String,
    ) {
        // All login fields are written in one edit, so no collector sees a token paired with a
        // previous user's details.
        context.dataStore.edit { prefs ->
            prefs[KEY_AUTH_TOKEN] = token
            prefs[KEY_USER_ID] = userId
            prefs[KEY_USER_EMAIL] = email
            prefs[KEY_USER_NAME] = name
            prefs[KEY_USER_ROLE] = role
            prefs[KEY_ORGANISATION] = organisation
        }
    }

    suspend fun saveSelectedProject(projectId: Long, projectName: String, projectRole: String? = null) {
        context.dataStore.edit { prefs ->
            prefs[KEY_SELECTED_PROJECT_ID] = projectId
            prefs[KEY_SELECTED_PROJECT_NAME] = projectName
            // Preference values cannot be null, so a missing role is written as "" and
            // selectedProjectRole then reads "" rather than null.
            prefs[KEY_SELECTED_PROJECT_ROLE] = projectRole.orEmpty()
        }
    }

    suspend fun saveServerUrl(url: String) {
        context.dataStore.edit { it[KEY_SERVER_URL] = url }
    }

    /**
     * Clears the selected project along with the identity keys in one edit. The server URL,
     * receivers, correction directory, permission flag and caster settings survive logout.
     */
    suspend fun clearLoginInfo() {
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_AUTH_TOKEN)
            prefs.remove(KEY_USER_ID)
            prefs.remove(KEY_USER_EMAIL)
            prefs.remove(KEY_USER_NAME)
            prefs.remove(KEY_USER_ROLE)
            prefs.remove(KEY_ORGANISATION)
            prefs.remove(KEY_SELECTED_PROJECT_ID)
            prefs.remove(KEY_SELECTED_PROJECT_NAME)
            prefs.remove(KEY_SELECTED_PROJECT_ROLE)
        }
    }

    suspend fun setPermissionsRequested() {
        context.dataStore.edit { it[KEY_PERMISSIONS_REQUESTED] = true }
    }

    suspend fun saveCorrectionDirectoryJson(json: String) {
        context.dataStore.edit { it[KEY_CORRECTION_DIRECTORY] = json }
    }

    suspend fun saveLastReceiverAddress(address: String) {
        context.dataStore.edit { it[KEY_LAST_RECEIVER_ADDRESS] = address }
    }

    /**
     * Adds (or updates) [device] in the saved-receivers list.
     * Any existing entry for the same address is replaced.
     */
    suspend fun addSavedReceiver(device: ReceiverDevice) {
        context.dataStore.edit { prefs ->
            val current = prefs[KEY_SAVED_RECEIVERS] ?: emptySet()
            // Matches only on the address part, so re-saving a receiver under a new name replaces
            // its old entry instead of leaving two entries for one address in the set.
            val others = current.filterNot { it.substringBefore(RECEIVER_SEPARATOR) == device.address }
            prefs[KEY_SAVED_RECEIVERS] =
                (others + "${device.address}$RECEIVER_SEPARATOR${device.name}").toSet()
        }
    }

    /** Removes [address] from the saved-receivers list. */
    suspend fun removeSavedReceiver(address: String) {
        // An address that is not present leaves the set unchanged. An absent set is written back
        // as an empty set.
        context.dataStore.edit { prefs ->
            prefs[KEY_SAVED_RECEIVERS] =
                (prefs[KEY_SAVED_RECEIVERS] ?: emptySet())
                    .filterNot { it.substringBefore(RECEIVER_SEPARATOR) == address }
                    .toSet()
        }
    }

    /** Persists the NTRIP caster settings for [sourceId]. */
    suspend fun saveNtripDetails(sourceId: String, mountpoint: String, username: String) {
        // Mountpoint and username are written together in one edit, so readers never see one
        // updated without the other.
        context.dataStore.edit { prefs ->
            prefs[ntripMountKey(sourceId)] = mountpoint
            prefs[ntripUserKey(sourceId)] = username
        }
    }

    companion object {
        /** Separates address and name within a saved-receiver entry. */
        internal const val RECEIVER_SEPARATOR = '\t'

        internal val KEY_AUTH_TOKEN = stringPreferencesKey("auth_token")
        internal val KEY_USER_ID = longPreferencesKey("user_id")
        internal val KEY_USER_EMAIL = stringPreferencesKey("user_email")
        internal val KEY_USER_NAME = stringPreferencesKey("user_name")
        internal val KEY_USER_ROLE = stringPreferencesKey("user_role")
        internal val KEY_ORGANISATION = stringPreferencesKey("organisation")
        internal val KEY_SERVER_URL = stringPreferencesKey("server_url")
        internal val KEY_SELECTED_PROJECT_ID = longPreferencesKey("selected_project_id")
        internal val KEY_SELECTED_PROJECT_NAME = stringPreferencesKey("selected_project_name")
        internal val KEY_SELECTED_PROJECT_ROLE = stringPreferencesKey("selected_project_role")
        internal val KEY_PERMISSIONS_REQUESTED = booleanPreferencesKey("permissions_requested")
        internal val KEY_CORRECTION_DIRECTORY = stringPreferencesKey("correction_directory_json")
        internal val KEY_LAST_RECEIVER_ADDRESS = stringPreferencesKey("last_receiver_address")
        internal val KEY_SAVED_RECEIVERS = stringSetPreferencesKey("saved_receivers")

        /**
         * Keys are built per source, so "abc" maps to "ntrip_mount_abc" and each source keeps its
         * own mountpoint. The same sourceId must be used for saving and reading.
         */
        internal fun ntripMountKey(sourceId: String): Preferences.Key<String> =
            stringPreferencesKey("ntrip_mount_$sourceId")

        internal fun ntripUserKey(sourceId: String): Preferences.Key<String> =
            stringPreferencesKey("ntrip_user_$sourceId")
    }
}
