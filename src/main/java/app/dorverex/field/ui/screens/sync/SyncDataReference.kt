/*
 * Binds SyncViewModel.syncData to one receiver as a no-argument callback.
 */
package app.dorverex.field.ui.screens.sync

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SyncDataReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, SyncViewModel::class.java, "syncData", "syncData()V", 0),
    Function0<Any?> {
    /**
     * The block body returns Unit, so the Any? result is always Unit.
     */
    override fun invoke() { (receiver as SyncViewModel).syncData() }
}
