/*
 * Holds the state of a points screen that shows points collected on the device and points fetched
 * from the server for the selected project. Device lists and counts come from the repository as
 * StateFlows that start empty or zero and keep collecting until five seconds after the last
 * subscriber leaves. Only refreshRemotePoints writes the server list, the loading flag and the
 * error, reading the token and project id on each call. The screen clears delete messages with
 * clearDeleteResult after showing them.
 */
package app.dorverex.field.ui.screens.points

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.dorverex.field.DorveRexApplication
import app.dorverex.field.data.local.entity.CollectedPointEntity
import app.dorverex.field.data.preferences.UserPreferences
import app.dorverex.field.data.remote.dto.PointDto
import app.dorverex.field.data.repository.PointsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PointsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Throws ClassCastException unless the app's Application class is DorveRexApplication.
     */
    private val app = application as DorveRexApplication
    private val pointsRepo: PointsRepository = app.pointsRepository
    private val prefs: UserPreferences = app.userPreferences

    // ── Device points ────────────────────────────────────────────────────────
    val allPoints: StateFlow<List<CollectedPointEntity>> = pointsRepo.allPoints
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Until the repository emits, the screen sees 0.
     */
    val totalCount: StateFlow<Int> = pointsRepo.totalCount
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    val unsyncedCount: StateFlow<Int> = pointsRepo.unsyncedCount
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    val syncedCount: StateFlow<Int> = pointsRepo.syncedCount
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    private val _deleteResult = MutableStateFlow<String?>(null)
    /**
     * A StateFlow drops a value equal to the current one, so two deletes without clearDeleteResult
     * in between emit the message only once.
     */
    val deleteResult: StateFlow<String?> = _deleteResult.asStateFlow()

    // ── Server points ─────────────────────────────────────────────────────────
    private val _remotePoints = MutableStateFlow<List<PointDto>>(emptyList())
    /**
     * Keeps the last successful fetch, so a failed or refused refresh leaves the old points
     * visible beside the error.
     */
    val remotePoints: StateFlow<List<PointDto>> = _remotePoints.asStateFlow()

    private val _isLoadingRemote = MutableStateFlow(false)
    val isLoadingRemote: StateFlow<Boolean> = _isLoadingRemote.asStateFlow()

    private val _remoteError = MutableStateFlow<String?>(null)
    val remoteError: StateFlow<String?> = _remoteError.asStateFlow()

    val selectedProjectName: StateFlow<String?> = prefs.selectedProjectName
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    fun refreshRemotePoints() {
        viewModelScope.launch {
            // first() reads the stored value once, so later login or project changes apply only on
            // the next refresh.
            val token = prefs.authToken.first()
            val projectId = prefs.selectedProjectId.first()
            // Without a login or a project, this sets only the error and never raises the loading
            // flag.
            if (token == null || projectId == null) {
                _remoteError.value = "Log in and select a project in the Sync tab first."
                return@launch
            }
            _isLoadingRemote.value = true
            _remoteError.value = null
            val result = pointsRepo.fetchRemotePoints(token, projectId)
            _isLoadingRemote.value = false
            if (result.isSuccess) {
                _remotePoints.value = result.getOrThrow()
            } else {
                _remoteError.value = result.exceptionOrNull()?.message ?: "Failed to load server points"
            }
        }
    }

    fun deletePoint(point: CollectedPointEntity) {
        viewModelScope.launch {
            try {
                pointsRepo.deletePoint(point.id)
                _deleteResult.value = "Point deleted"
            } catch (e: Exception) {
                _deleteResult.value = "Failed to delete: ${e.message}"
            }
        }
    }

    fun clearDeleteResult() { _deleteResult.value = null }

    /**
     * Reports nothing on success or failure and leaves deleteResult unchanged.
     */
    fun clearSyncedPoints() {
        viewModelScope.launch {
            try { pointsRepo.clearSyncedPoints() } catch (e: Exception) {}
        }
    }
}
