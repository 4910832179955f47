/*
 * Names how an accuracy figure was derived, each carrying a lowercase wire string.
 */
package app.dorverex.field.location.position

enum class AccuracyBasis(val wire: String) {
    RECEIVER_GST("receiver_gst"),
    HDOP_ESTIMATE("hdop_estimate"),
    ANDROID_68("android_68")
}
