package ru.minolia.app.core

/**
 * Done carries the device name the server reported; Failed carries owner-facing text ready to show.
 */
sealed interface TvApproveState {
    data object Idle : TvApproveState

    data object Working : TvApproveState

    data class Done(val name: String) : TvApproveState

    data class Failed(val message: String) : TvApproveState
}
