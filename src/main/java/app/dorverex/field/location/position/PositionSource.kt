package app.dorverex.field.location.position

import kotlinx.coroutines.flow.Flow

/** A source of position [Fix]es of a given [PositionSourceKind]. */
interface PositionSource {
    val kind: PositionSourceKind
    /**
     * Fixes are delivered through the returned Flow to whoever collects it.
     */
    fun observePosition(): Flow<Fix>
}
