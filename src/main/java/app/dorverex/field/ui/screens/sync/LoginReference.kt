/*
 * Binds SyncViewModel.login to one receiver as a no-argument callback.
 */
package app.dorverex.field.ui.screens.sync

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoginReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, SyncViewModel::class.java, "login", "login()V", 0),
    Function0<Any?> {
    /**
     * Each invoke forwards straight to login and keeps no state of its own.
     */
    override fun invoke() { (receiver as SyncViewModel).login() }
}
