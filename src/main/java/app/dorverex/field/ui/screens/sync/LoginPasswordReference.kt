/*
 * Binds SyncViewModel.updateLoginPassword to one receiver, forwarding each value unchanged through
 * a (String) -> Any? callback.
 */
package app.dorverex.field.ui.screens.sync

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoginPasswordReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, SyncViewModel::class.java, "updateLoginPassword", "updateLoginPassword(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    /**
     * The password passes through as is; nothing here trims or checks it.
     */
    override fun invoke(password: String) { (receiver as SyncViewModel).updateLoginPassword(password) }
}
