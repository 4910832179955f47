/*
 * Holds one immutable snapshot of the sync screen: session, login form, project list and
 * selection, server address and sync progress, with defaults that describe a logged-out, idle
 * screen.
 */
package app.dorverex.field.ui.screens.sync

import app.dorverex.field.data.remote.dto.ProjectDto
import app.dorverex.field.data.repository.SyncResult

/**
 * As a data class it can be updated with copy, and equals compares every field, including
 * loginPassword and authToken.
 */
data class SyncUiState(
    val isLoggedIn: Boolean = false,
    val userName: String = "",
    val userEmail: String = "",
    val authToken: String? = null,

    // Login form
    val loginEmail: String = "",
    val loginPassword: String = "",
    val isLoggingIn: Boolean = false,
    val loginError: String? = null,

    // Projects
    val projects: List<ProjectDto> = emptyList(),
    val isLoadingProjects: Boolean = false,
    val isRefreshing: Boolean = false,

    // Selected project for sync
    val selectedProject: ProjectDto? = null,

    // Server URL
    val serverUrl: String = "https://sync-server.example/api/",

    // Sync state
    val isSyncing: Boolean = false,
    val syncResult: SyncResult? = null,
    val syncError: String? = null,

    val isLoggingOut: Boolean = false,
)
