/*
 * Describes one correction source and derives its display name, connection flags and confirmation
 * flag from its raw fields.
 */
package app.dorverex.field.data.remote.dto

data class CorrectionSourceOption(
    val id: String,
    val type: String,
    val label: String? = null,
    val requiresExternalReceiver: Boolean? = null,
    val requiresHardware: String? = null,
    val cost: String? = null,
    val verified: Boolean? = null,
    val notes: String? = null,
    val casterHost: String? = null,
    val casterPort: Int? = null,
    val mountpoint: String? = null,
    val requiresCredentials: Boolean? = null,
    val credentialsHint: String? = null,
    val configured: Boolean? = null
) {
    /**
     * Uses the id when the label is null.
     */
    val displayName: String
        get() = label ?: id

    val isNtrip: Boolean
        get() = type == "ntrip"

    /**
     * A null configured value counts as not configured.
     */
    val isConnectable: Boolean
        get() = isNtrip && configured == true && casterHost != null

    /**
     * Only a free, verified source skips confirmation, so a null cost or verified value requires
     * it.
     */
    val needsConfirmation: Boolean
        get() = cost != "free" || verified != true
}
