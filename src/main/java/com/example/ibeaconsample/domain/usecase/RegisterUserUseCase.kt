package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.repository.UserRepository

/**
 * Use case for registering the user with the backend.
 */
class RegisterUserUseCase(
    private val userRepository: UserRepository
) {
    /**
     * @return the nickname the server registered
     */
    suspend operator fun invoke(nickname: String): Result<String> = userRepository.registerUser(nickname)
}
