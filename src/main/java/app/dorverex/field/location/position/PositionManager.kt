package app.dorverex.field.location.position

import android.content.Context
import android.os.SystemClock
import app.dorverex.field.location.LocationHelper
import app.dorverex.field.location.LocationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Single owner of position acquisition across all tiers. Both the live
 * display and capture route through here, sharing the freshness rule and
 * the tier ladder.
 *
 * Tier ladder, best → fallback:
 *   external RTK   (receiver/NMEA, optionally corrected by NTRIP)
 *   external SBAS
 *   internal SBAS
 *   standalone     (device fix)
 */
class PositionManager(
    context: Context,
    private val locationHelper: LocationHelper,
    appScope: CoroutineScope,
) {
    val internal = InternalGnssSource(context)
    val external = ExternalNmeaSource(context, appScope)
    val ntrip = NtripSource(external, appScope)

    /** Live, self-labeled tier status. */
    fun liveStatus(): Flow<LiveFixStatus> {
        // Start with null so the combine emits before the first internal fix;
        // errors of the internal source degrade to null.
        val internalFixes = internal.observePosition().map<Fix, Fix?> { it }.onStart { emit(null) }.catch { emit(null) }
        // Re-evaluates freshness once per second even when no new fix arrives.
        val ticker = flow {
            // The loop only ends when the combined collection is cancelled.
            while (true) {
                emit(SystemClock.elapsedRealtime())
                delay(1000L)
            }
        }
        val externalSide = combine(external.latestFix, external.state, ntrip.state) { fix, receiverState, ntripState ->
            Triple(fix, receiverState, ntripState)
        }
        // combine emits nothing until every input has emitted once. The null start and the
        // immediate first tick keep the first status from waiting on a fix.
        return combine(internalFixes, externalSide, ticker) { intFix, externalState, now ->
            val (extFix, receiver, ntripState) = externalState
            val tier = selectTier(extFix, intFix, now)
            val displayed = when (tier) {
                CaptureTier.EXTERNAL_RTK, CaptureTier.EXTERNAL_SBAS -> extFix
                CaptureTier.INTERNAL_SBAS -> intFix
                // The other tiers are only chosen for fresh fixes. For this fallback a stale
                // internal fix is hidden rather than shown.
                CaptureTier.STANDALONE_AVERAGED ->
                    intFix?.takeIf { isFresh(it, now) }
            }
            LiveFixStatus(
                tier = tier,
                fix = displayed,
                receiverState = receiver,
                ntripState = ntripState,
                receiverFix = extFix?.takeIf { isFresh(it, now) },
                internalFix = intFix?.takeIf { isFresh(it, now) },
                ntripDelivering = ntrip.isDelivering(now),
            )
        }
    }

    /**
     * Capture at the best tier available right now. For the corrected tiers
     * up to [EPOCHS] epochs are averaged; otherwise the device fix is used.
     *
     * @param knownInternalFix an internal fix the caller already holds, if any
     */
    suspend fun capture(knownInternalFix: Fix?): CaptureOutcome {
        val now = SystemClock.elapsedRealtime()
        // Probe a fresh internal fix if the caller didn't provide a fresh one
        // (only with location permission).
        val internalFresh = knownInternalFix?.takeIf { isFresh(it, now) }
            ?: if (internal.hasPermission())
                // On timeout or without permission this is null, which steers selectTier away from
                // INTERNAL_SBAS.
                withTimeoutOrNull(INTERNAL_PROBE_MS) { internal.observePosition().first() }
            else null
        // Plan from the latest data; sampling only accepts fixes of the planned
        // quality, so a receiver degrading before the capture yields no samples
        // and falls back to the device fix.
        val planned = selectTier(
            external.latestFix.value, internalFresh, SystemClock.elapsedRealtime()
        )
        val averaged: CapturedPosition? = when (planned) {
            CaptureTier.EXTERNAL_RTK ->
                sample(external.observePosition(), rtk = true)
                    ?.copy(correctionRef = rtkCorrectionRef())

            CaptureTier.EXTERNAL_SBAS ->
                sample(external.observePosition(), rtk = false)
                    ?.copy(correctionRef = "receiver_dgps")

            CaptureTier.INTERNAL_SBAS ->
                sample(internal.observePosition(), rtk = false)
                    ?.copy(correctionRef = "sbas")

            CaptureTier.STANDALONE_AVERAGED -> null
        }
        // null means no fix of the planned quality arrived in time, or the tier was standalone.
        // Both use the device fix.
        if (averaged != null) return CaptureOutcome.Success(averaged)

        // Standalone device fix.
        return when (val result = locationHelper.getCurrentLocation()) {
            is LocationResult.Success -> CaptureOutcome.Success(
                CapturedPosition(
                    latitude = result.latitude,
                    longitude = result.longitude,
                    altitude = result.altitude,
                    accuracyM = result.accuracy,
                    accuracyBasis = AccuracyBasis.ANDROID_68,
                    fixQuality = FixQuality.STANDALONE,
                    positionSource = PositionSourceKind.FUSED,
                    correctionRef = null,
                    satellitesUsed = null,
                    hdop = null,
                    sampleCount = result.sampleCount,
                )
            )

            is LocationResult.PermissionDenied -> CaptureOutcome.PermissionDenied
            is LocationResult.Error -> CaptureOutcome.Error(result.message)
        }
    }

    /**
     * The NTRIP correction reference is recorded only while NTRIP is streaming
     * and corrections are actually being delivered; otherwise "receiver".
     */
    private fun rtkCorrectionRef(): String {
        val state = ntrip.state.value
        // Streaming alone is not enough. Without delivery the RTK label falls back to "receiver".
        return if (state is NtripState.Streaming && ntrip.isDelivering()) {
            state.config.correctionRef
        } else {
            "receiver"
        }
    }

    /**
     * Collect up to [EPOCHS] fixes of the wanted quality within
     * [SAMPLE_TIMEOUT_MS] and average them.
     */
    private suspend fun sample(fixes: Flow<Fix>, rtk: Boolean): CapturedPosition? {
        val samples = mutableListOf<Fix>()
        // On timeout the fixes collected so far are kept, so fewer than EPOCHS samples can be
        // averaged. take ends collection early once EPOCHS are in.
        withTimeoutOrNull(SAMPLE_TIMEOUT_MS) {
            fixes
                .filter { if (rtk) it.fixQuality.isRtk else it.fixQuality == FixQuality.SBAS_CORRECTED }
                .take(EPOCHS)
                .collect { samples.add(it) }
        }
        return average(samples)
    }

    companion object {
        private const val EPOCHS = 5
        private const val SAMPLE_TIMEOUT_MS = 10_000L
        private const val INTERNAL_PROBE_MS = 2_500L
        const val FRESH_MS = 3_000L

        /**
         * The boundary is inclusive: a fix received at 10_000 is fresh at 13_000 and stale at
         * 13_001. A fix without a position is never fresh.
         */
        fun isFresh(fix: Fix, nowElapsedMs: Long): Boolean =
            fix.hasPosition && nowElapsedMs - fix.receivedAtElapsedMs <= FRESH_MS

        /**
         * Pure tier selection:
         *   external RTK > external SBAS > internal SBAS > standalone.
         * An SBAS-corrected internal fix is preferred over a standalone
         * external receiver.
         */
        fun selectTier(external: Fix?, internal: Fix?, nowElapsedMs: Long): CaptureTier {
            val freshExternal = external?.takeIf { isFresh(it, nowElapsedMs) }
            val freshInternal = internal?.takeIf { isFresh(it, nowElapsedMs) }
            // Branch order is the tier ladder. A fresh external fix that is neither RTK nor SBAS
            // falls through, so an SBAS internal fix can still win.
            return when {
                freshExternal != null && freshExternal.fixQuality.isRtk -> CaptureTier.EXTERNAL_RTK
                freshExternal != null && freshExternal.fixQuality == FixQuality.SBAS_CORRECTED -> CaptureTier.EXTERNAL_SBAS
                freshInternal != null && freshInternal.fixQuality == FixQuality.SBAS_CORRECTED -> CaptureTier.INTERNAL_SBAS
                else -> CaptureTier.STANDALONE_AVERAGED
            }
        }

        /**
         * Arithmetic mean for position/altitude, median horizontal accuracy,
         * minimum satellites used, maximum HDOP; the accuracy basis is
         * RECEIVER_GST or ANDROID_68 only when every averaged sample has it.
         */
        fun average(samples: List<Fix>): CapturedPosition? {
            val usable = samples.filter { it.hasPosition }
            if (usable.isEmpty()) return null
            // Only samples of the best quality present are averaged.
            val bestQuality = usable.maxOf { it.fixQuality }
            val kept = usable.filter { it.fixQuality == bestQuality }
            val accuracies = kept.mapNotNull { it.horizontalAccuracyM }.sorted()
            // Upper median: for an even count the higher middle value is taken, so accuracies
            // [2.0, 3.0, 4.0, 5.0] give index 2, i.e. 4.0. With no reported accuracies this is
            // null.
            val medianAccuracy = accuracies.getOrNull(accuracies.size / 2)
            // The basis is null exactly when horizontalAccuracyM is null. A mix of bases is
            // labelled HDOP_ESTIMATE.
            val basis = when {
                accuracies.isEmpty() -> null
                kept.all { it.accuracyBasis == AccuracyBasis.RECEIVER_GST } -> AccuracyBasis.RECEIVER_GST
                kept.all { it.accuracyBasis == AccuracyBasis.ANDROID_68 } -> AccuracyBasis.ANDROID_68
                else -> AccuracyBasis.HDOP_ESTIMATE
            }
            // Altitude is averaged only over samples that carry one. correctionRef stays null
            // here, and capture sets it by tier.
            return CapturedPosition(
                latitude = kept.map { it.latitude }.average(),
                longitude = kept.map { it.longitude }.average(),
                altitude = kept.mapNotNull { it.altitude }.let { if (it.isEmpty()) null else it.average() },
                accuracyM = medianAccuracy,
                accuracyBasis = basis,
                fixQuality = bestQuality,
                positionSource = kept.first().source,
                correctionRef = null,
                satellitesUsed = kept.mapNotNull { it.satellitesUsed }.minOrNull(),
                hdop = kept.mapNotNull { it.hdop }.maxOrNull(),
                sampleCount = kept.size,
            )
        }
    }
}
