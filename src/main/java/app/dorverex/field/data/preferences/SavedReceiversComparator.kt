package app.dorverex.field.data.preferences

import app.dorverex.field.location.position.ReceiverDevice

/**
 * Orders saved receivers by name, ignoring case, as the `savedReceivers` extension in
 * UserPreferencesSavedReceivers.kt sorts them.
 */
internal class SavedReceiversComparator : Comparator<ReceiverDevice> {
    override fun compare(a: ReceiverDevice, b: ReceiverDevice): Int =
        a.name.lowercase().compareTo(b.name.lowercase())
}
