/*
 * Models beacon loading as one of four states, of which only Error carries a message that the
 * helper properties below expose.
 */
package com.example.ibeaconsample.domain.model

/**
 * Estado de carga de beacons
 */
sealed class BeaconLoadingState {
    object Idle : BeaconLoadingState()
    object Loading : BeaconLoadingState()
    object Success : BeaconLoadingState()
    data class Error(val message: String) : BeaconLoadingState()
    
    val isLoading: Boolean get() = this is Loading
    val isError: Boolean get() = this is Error
    /**
     * Null for every state except Error.
     */
    val errorMessage: String? get() = (this as? Error)?.message
}
