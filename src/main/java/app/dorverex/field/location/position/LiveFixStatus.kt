package app.dorverex.field.location.position

/**
 * A combined snapshot of Live mode's receiver inputs (internal GNSS, an
 * external receiver, the NTRIP correction chain) plus the tier outcome.
 */
data class LiveFixStatus(
    val tier: CaptureTier,
    val fix: Fix?,
    val receiverState: ReceiverConnectionState,
    /** The external receiver's latest fix, if any. */
    val receiverFix: Fix?,
    /** The phone/tablet's own GNSS fix, if any. */
    val internalFix: Fix?,
    val ntripState: NtripState,
    val ntripDelivering: Boolean,
)
