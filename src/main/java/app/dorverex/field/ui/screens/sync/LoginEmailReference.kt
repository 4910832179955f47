/*
 * Binds SyncViewModel.updateLoginEmail to one receiver so it can be passed wherever a (String) ->
 * Any? callback is expected.
 */
package app.dorverex.field.ui.screens.sync

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoginEmailReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, SyncViewModel::class.java, "updateLoginEmail", "updateLoginEmail(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    override fun invoke(email: String) { (receiver as SyncViewModel).updateLoginEmail(email) }
}
