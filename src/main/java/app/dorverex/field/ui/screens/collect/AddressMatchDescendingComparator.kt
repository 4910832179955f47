/*
 * Orders receivers so those whose address equals last sort first; swapping b and a puts true ahead
 * of false.
 */
package app.dorverex.field.ui.screens.collect

import app.dorverex.field.location.position.ReceiverDevice

@Suppress("unused")
private fun compareReceiversMatchingAddressFirst(last: String?) = Comparator<ReceiverDevice> { a, b ->
    compareValuesBy(b, a) { it.address == last }
}
