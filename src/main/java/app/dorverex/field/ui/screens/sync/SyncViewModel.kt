/*
 * Drives the sync screen: it restores a saved session, runs the login form, loads and picks a
 * project, uploads unsynced points for that project, and logs out. All screen state is one
 * immutable SyncUiState in a MutableStateFlow, and each action replaces it with an edited copy, so
 * fields set by one step survive later steps. A restored token or a successful login leads
 * straight to a project fetch. syncData needs both a token and a selected project before it
 * starts, and the server URL is handed to RetrofitClient before the calls that depend on it.
 */
package app.dorverex.field.ui.screens.sync

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.dorverex.field.DorveRexApplication
import app.dorverex.field.data.preferences.UserPreferences
import app.dorverex.field.data.remote.RetrofitClient
import app.dorverex.field.data.remote.dto.ProjectDto
import app.dorverex.field.data.repository.AuthRepository
import app.dorverex.field.data.repository.PointsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SyncViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This cast throws if the app's Application is not DorveRexApplication.
     */
    private val app = application as DorveRexApplication
    private val authRepo: AuthRepository = app.authRepository
    private val pointsRepo: PointsRepository = app.pointsRepository
    private val prefs: UserPreferences = app.userPreferences

    // ── UI State ──────────────────────────────────────────────────────────────
    private val _uiState = MutableStateFlow(SyncUiState())
    val uiState: StateFlow<SyncUiState> = _uiState.asStateFlow()

    /**
     * Turns the repository's count into a StateFlow that starts at 0 and keeps collecting for 5
     * seconds after the last subscriber leaves, so a brief gap in observers does not restart the
     * upstream flow.
     */
    val unsyncedCount: StateFlow<Int> = pointsRepo.unsyncedCount
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    init {
        // Restore any saved session
        loadSavedSession()
    }

    private fun loadSavedSession() {
        viewModelScope.launch {
            // Each preference is read once with first() rather than collected, so later changes to
            // stored values do not reach the state through this method.
            val token = prefs.authToken.first()
            val name  = prefs.userName.first()
            val email = prefs.userEmail.first()
            val url   = prefs.serverUrl.first()
            // The saved server is applied before loadProjects runs, so the project fetch goes to
            // that server and not the default one.
            if (url != null) RetrofitClient.updateBaseUrl(url)
            if (token != null) {
                _uiState.value = _uiState.value.copy(
                    isLoggedIn = true,
                    userName = name ?: "",
                    userEmail = email ?: "",
                    authToken = token,
                    serverUrl = url ?: _uiState.value.serverUrl
                )
                loadProjects(token)
            } else if (url != null) {
                _uiState.value = _uiState.value.copy(serverUrl = url)
            }
        }
    }

    // ── Login form ────────────────────────────────────────────────────────────
    fun updateLoginEmail(email: String) {
        // Editing a field clears loginError, so an old message disappears as the user types.
        _uiState.value = _uiState.value.copy(loginEmail = email, loginError = null)
    }

    fun updateLoginPassword(password: String) {
        _uiState.value = _uiState.value.copy(loginPassword = password, loginError = null)
    }

    /**
     * Only changes state; saveServerUrl or login persists it and applies it to RetrofitClient.
     */
    fun updateServerUrl(url: String) {
        _uiState.value = _uiState.value.copy(serverUrl = url)
    }

    fun saveServerUrl() {
        viewModelScope.launch {
            val url = _uiState.value.serverUrl
            prefs.saveServerUrl(url)
            RetrofitClient.updateBaseUrl(url)
        }
    }

    fun login() {
        val state = _uiState.value
        // Validation runs synchronously on a snapshot before any coroutine starts; an email of
        // only spaces counts as blank.
        if (state.loginEmail.isBlank() || state.loginPassword.isBlank()) {
            _uiState.value = state.copy(loginError = "Please enter email and password")
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoggingIn = true, loginError = null)
            // Uses the snapshot taken before launch, so the URL, email and password are those
            // present when login was called.
            RetrofitClient.updateBaseUrl(state.serverUrl)
            prefs.saveServerUrl(state.serverUrl)

            val result = authRepo.login(state.loginEmail.trim(), state.loginPassword)
            if (result.isFailure) {
                _uiState.value = _uiState.value.copy(
                    isLoggingIn = false,
                    loginError = result.exceptionOrNull()?.message ?: "Login failed"
                )
                return@launch
            }
            val token = result.getOrThrow()
            // Name and email come from preferences, not from the login result, and show as empty
            // strings when absent.
            val name  = prefs.userName.first() ?: ""
            val email = prefs.userEmail.first() ?: ""
            _uiState.value = _uiState.value.copy(
                isLoggedIn = true,
                isLoggingIn = false,
                userName = name,
                userEmail = email,
                authToken = token,
                loginPassword = ""  // clear password from state
            )
            loadProjects(token)
        }
    }

    // ── Projects ──────────────────────────────────────────────────────────────
    private fun loadProjects(token: String) {
        viewModelScope.launch {
            fetchProjects(token, showLoading = true)
        }
    }

    fun refreshProjects() {
        // Without a token the refresh does nothing and shows no error.
        val token = _uiState.value.authToken ?: return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isRefreshing = true, syncError = null)
            fetchProjects(token, showLoading = false)
            // fetchProjects returns instead of throwing on a failed Result, so isRefreshing is
            // reset after both success and failure.
            _uiState.value = _uiState.value.copy(isRefreshing = false)
        }
    }

    private suspend fun fetchProjects(token: String, showLoading: Boolean) {
        if (showLoading) {
            _uiState.value = _uiState.value.copy(isLoadingProjects = true)
        }
        val result = authRepo.fetchProjects(token)
        if (result.isFailure) {
            _uiState.value = _uiState.value.copy(
                isLoadingProjects = false,
                syncError = if (showLoading) null else result.exceptionOrNull()?.message
                    ?: "Couldn't refresh projects. Check your connection."
            )
            return
        }

        val projects = result.getOrThrow()
        val savedId = prefs.selectedProjectId.first()
        // Prefer the saved project; fall back to the only project if there is just one
        val autoSelect = projects.find { savedId != null && it.id == savedId }
            ?: if (projects.size == 1) projects.first() else null
        // Persist auto-selection so it survives restarts.
        if (autoSelect != null) {
            prefs.saveSelectedProject(autoSelect.id, autoSelect.name, autoSelect.effectiveRole)
        }
        _uiState.value = _uiState.value.copy(
            isLoadingProjects = false,
            projects = projects,
            selectedProject = autoSelect
        )
    }

    /**
     * State changes at once, so the UI shows the choice before the write to preferences finishes.
     */
    fun selectProject(project: ProjectDto) {
        _uiState.value = _uiState.value.copy(selectedProject = project)
        viewModelScope.launch {
            prefs.saveSelectedProject(project.id, project.name, project.effectiveRole)
        }
    }

    // ── Sync ──────────────────────────────────────────────────────────────────
    fun syncData() {
        val state = _uiState.value
        // Both checks read one snapshot and set the error without launching a coroutine.
        val token = state.authToken ?: run {
            _uiState.value = state.copy(syncError = "Not authenticated")
            return
        }
        val project = state.selectedProject ?: run {
            _uiState.value = state.copy(syncError = "Please select a project first")
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSyncing = true, syncResult = null, syncError = null)
            // syncAllPoints returns its result directly rather than a Result, so any thrown
            // exception is turned into syncError here.
            try {
                val result = pointsRepo.syncAllPoints(token, project.id)
                _uiState.value = _uiState.value.copy(isSyncing = false, syncResult = result)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isSyncing = false, syncError = e.message ?: "Sync failed")
            }
        }
    }

    // ── Logout ─────────────────────────────────────────────────────────────────
    fun logout() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoggingOut = true)
            authRepo.logout(_uiState.value.authToken)
            // Resets every field except serverUrl, so the next login goes to the same server.
            _uiState.value = SyncUiState(serverUrl = _uiState.value.serverUrl)
        }
    }

    fun clearSyncResult() {
        // Clears the error as well as the result, so neither message stays on screen.
        _uiState.value = _uiState.value.copy(syncResult = null, syncError = null)
    }
}
