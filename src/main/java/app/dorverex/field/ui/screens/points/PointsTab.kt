/*
 * Names the two point lists the points screen switches between.
 */
package app.dorverex.field.ui.screens.points

enum class PointsTab { DEVICE, SERVER }
