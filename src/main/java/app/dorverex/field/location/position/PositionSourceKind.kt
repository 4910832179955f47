/*
 * Enumerates the kinds of position source, each holding a fixed lowercase string in wire.
 */
package app.dorverex.field.location.position

enum class PositionSourceKind(val wire: String) {
    INTERNAL_GNSS("internal_gnss"),
    FUSED("fused"),
    EXTERNAL_NMEA("external_nmea"),
}
