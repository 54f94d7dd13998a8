/*
 * Sends a nickname to RegisterUserUseCase and exposes the loading state, the nickname from the
 * server's reply and any error as StateFlows.
 */
package com.example.ibeaconsample.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ibeaconsample.domain.usecase.RegisterUserUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * User registration page ViewModel
 */
class UserRegistrationViewModel(
    private val registerUserUseCase: RegisterUserUseCase
) : ViewModel() {

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Set from the server's reply, which can differ from the nickname typed in; it stays null
     * until a call succeeds.
     */
    private val _registeredNickname = MutableStateFlow<String?>(null)
    val registeredNickname: StateFlow<String?> = _registeredNickname.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Register the user on the server with the given nickname
     */
    fun registerUser(nickname: String) {
        viewModelScope.launch {
            // isLoading is true from the start of the call until its Result has been folded. Calls
            // are not serialized, so each one launches its own coroutine.
            _isLoading.value = true
            // fold sets exactly one of registeredNickname or errorMessage; the other keeps
            // whatever value it had before.
            registerUserUseCase(nickname).fold(
                onSuccess = { serverNickname -> _registeredNickname.value = serverNickname },
                onFailure = { e -> _errorMessage.value = "사용자 등록 실패: ${e.message}" }
            )
            _isLoading.value = false
        }
    }

    /**
     * Clear error message
     */
    fun clearError() {
        _errorMessage.value = null
    }
}
