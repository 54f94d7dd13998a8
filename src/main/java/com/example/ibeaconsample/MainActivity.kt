package com.example.ibeaconsample

import android.app.Activity
import com.example.ibeaconsample.di.AppModule

/**
 * Launcher activity: reports registration and permission state to MainViewModel,
 * which loads the beacon list and starts monitoring when both are satisfied.
 */
class MainActivity : Activity() {

    override fun onStart() {
        super.onStart()
        val mainViewModel = AppModule.provideMainViewModel(this)
        mainViewModel.updateUserRegistrationState(AppModule.provideCheckRegistrationUseCase(this)())
        mainViewModel.updatePermissionState(
            AppModule.providePermissionManager(this).refreshPermissionState().allPermissionsGranted
        )
    }
}
