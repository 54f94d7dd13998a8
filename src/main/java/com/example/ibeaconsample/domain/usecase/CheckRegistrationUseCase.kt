package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.repository.UserRepository

/**
 * Use case for checking whether the user is registered.
 */
class CheckRegistrationUseCase(
    private val userRepository: UserRepository
) {
    /**
     * Not suspending; answers with whatever the repository reports at once.
     */
    operator fun invoke(): Boolean = userRepository.hasUserRegistration()

    /**
     * Null when no server nickname is known.
     */
    fun getServerNickname(): String? = userRepository.getServerNickname()
}
