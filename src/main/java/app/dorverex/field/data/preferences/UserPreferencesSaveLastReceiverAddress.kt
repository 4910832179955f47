/*
 * Overwrites the remembered last receiver address with the given one.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.edit

suspend fun UserPreferences.saveLastReceiverAddress(address: String) {
    dataStore.edit { it[UserPreferences.KEY_LAST_RECEIVER_ADDRESS] = address }
}
