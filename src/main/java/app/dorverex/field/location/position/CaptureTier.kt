package app.dorverex.field.location.position

/** Which capture path produced the position. */
enum class CaptureTier { EXTERNAL_RTK, EXTERNAL_SBAS, INTERNAL_SBAS, STANDALONE_AVERAGED }
