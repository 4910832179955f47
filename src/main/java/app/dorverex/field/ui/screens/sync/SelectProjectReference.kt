/*
 * Binds SyncViewModel.selectProject to one receiver so the chosen ProjectDto can be handed over
 * through a (ProjectDto) -> Any? callback.
 */
package app.dorverex.field.ui.screens.sync

import app.dorverex.field.data.remote.dto.ProjectDto
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectProjectReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, SyncViewModel::class.java, "selectProject", "selectProject(Lapp/dorverex/field/data/remote/dto/ProjectDto;)V", 0),
    Function1<ProjectDto, Any?> {
    override fun invoke(project: ProjectDto) { (receiver as SyncViewModel).selectProject(project) }
}
