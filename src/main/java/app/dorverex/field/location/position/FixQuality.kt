package app.dorverex.field.location.position

/**
 * Coarse quality of a position.
 */
enum class FixQuality(val label: String) {
    /** No usable position is available. */
    NO_FIX("No fix"),

    /** Standalone GNSS. */
    STANDALONE("Standalone GPS"),

    /** Standalone GNSS with SBAS differential correction. */
    SBAS_CORRECTED("SBAS corrected"),

    /** RTK active but not yet converged on an integer carrier solution. */
    RTK_FLOAT("RTK float"),

    /** RTK converged on an integer carrier-phase solution. */
    RTK_FIXED("RTK fixed");

    /**
     * Also true for RTK_FLOAT, which has not converged. Only RTK_FIXED is an integer solution.
     */
    val isRtk: Boolean get() = this == RTK_FIXED || this == RTK_FLOAT
}
