/*
 * Bundles a token, project id and role into one triple value.
 */
package app.dorverex.field.ui.screens.collect

internal fun tokenProjectRoleTriple(token: String?, projectId: Long?, role: String?): Triple<String?, Long?, String?> =
    Triple(token, projectId, role)
