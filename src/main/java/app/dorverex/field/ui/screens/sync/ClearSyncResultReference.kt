/*
 * Exposes SyncViewModel.clearSyncResult as a no-argument callback bound to one receiver.
 */
package app.dorverex.field.ui.screens.sync

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClearSyncResultReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, SyncViewModel::class.java, "clearSyncResult", "clearSyncResult()V", 0),
    Function0<Any?> {
    /**
     * Throws ClassCastException if the bound receiver is not a SyncViewModel.
     */
    override fun invoke() { (receiver as SyncViewModel).clearSyncResult() }
}
