/*
 * Robolectric tests of the permission screen's view model, with every permission granted through
 * TestSupport before it is built. One test changes grants, the Bluetooth adapter state and the
 * battery-optimization exemption through Robolectric shadows, then checks the status texts and
 * button flags that screen() gathers. The other test calls each settings opener and reads the
 * intent it started from the shadow application, first with no activity checks and then with only
 * fallback intents resolvable.
 */
package com.example.ibeaconsample.presentation.viewmodel

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import com.example.ibeaconsample.TestSupport
import com.example.ibeaconsample.TestSupport.app
import com.example.ibeaconsample.di.AppModule
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionRequiredViewModelTest {
    /**
     * Rebuilt in setUp after the grants, so each test starts from a view model that sees
     * everything allowed.
     */
    private lateinit var vm: PermissionRequiredViewModel

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.grantAll()
        vm = AppModule.providePermissionRequiredViewModel(app)
    }

    /** texts of location, Bluetooth, battery, activity + their buttons */
    private fun screen() = listOf(
        vm.getLocationStatusText(), vm.getBluetoothStatusText(),
        vm.getBatteryOptimizationStatusText(), vm.getActivityRecognitionStatusText(),
        "" + vm.shouldShowLocationSettingsButton() + vm.shouldShowBluetoothSettingsButton() +
            vm.shouldShowBatteryOptimizationButton() + vm.shouldShowActivityRecognitionButton()
    )

    @Test
    fun statusTextsAndSettingsButtonsFollowTheGrants() {
        assertEquals(listOf("항상 허용됨", "켜짐", "예외 허용됨", "허용됨", "falsefalsefalsefalse"), screen())
        // The ready flag is still false before the main looper moves and true once two seconds of
        // posted work have run, so it is set by delayed work rather than at construction.
        assertEquals(false, vm.isPermissionCheckReady.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(true, vm.isPermissionCheckReady.value)

        // The status getters read the current system state: these changes show up in screen()
        // without any refreshPermissions call in between.
        shadowOf(app).denyPermissions(ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, false)
        assertEquals(listOf("앱 사용 중에만 허용됨", "꺼짐", "최적화됨 (예외 필요)", "권한 없음", "truetruetruetrue"), screen())
        // The observable permission state changes only through this call here; after it,
        // allPermissionsGranted is false.
        vm.refreshPermissions()
        assertEquals(false, vm.getPermissionState().value.allPermissionsGranted)

        // These denials come on top of the earlier ones and change the first two texts. Only the
        // first two button flags are checked, taking the first eight characters of the joined
        // string, "truetrue".
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, BLUETOOTH_CONNECT)
        assertEquals(listOf("미결정", "권한 없음"), screen().take(2))
        assertEquals("truetrue", screen()[4].take(8))
    }

    @Test
    fun openMethodsStartTheMatchingSettingsScreens() {
        // Expected second part for intents that carry this app's package URI as their data.
        val pkg = "package:" + app.packageName
        // Formats the next started activity as its action plus its data, or its component's
        // package when the data is null. A missing action or a missing target prints as null.
        fun next() = shadowOf(app).nextStartedActivity.let { it.action + " " + (it.data ?: it.component?.packageName) }

        vm.openAppSettings()
        assertEquals("${Settings.ACTION_APPLICATION_DETAILS_SETTINGS} $pkg", next())
        vm.openActivityRecognitionSettings()
        assertEquals("${Settings.ACTION_APPLICATION_DETAILS_SETTINGS} $pkg", next())
        vm.openBatteryOptimizationSettings()
        assertEquals("${Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS} $pkg", next())
        vm.openBluetoothSettings()
        // The enable request carries neither data nor a component, so its second part prints as
        // null.
        assertEquals("${BluetoothAdapter.ACTION_REQUEST_ENABLE} null", next())
        // This opener targets a component package only, so its action prints as null.
        vm.openSamsungBatterySettings()
        assertEquals("null com.samsung.android.lool", next())

        // No handler for the direct requests: fallbacks open
        shadowOf(app).checkActivities(true)
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for intents
        // that resolve to nothing. Registering these two intents gives only the fallbacks a
        // handler.
        for (intent in listOf(Intent(Settings.ACTION_BLUETOOTH_SETTINGS), Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(pkg)))) {
            shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo())
        }
        // The enable request now has no handler, and the opener ends on the plain Bluetooth
        // settings screen instead of failing.
        vm.openBluetoothSettings()
        assertEquals("${Settings.ACTION_BLUETOOTH_SETTINGS} null", next())
        // The component intent cannot resolve either, so this opener falls back to this app's
        // details screen.
        vm.openSamsungBatterySettings()
        assertEquals("${Settings.ACTION_APPLICATION_DETAILS_SETTINGS} $pkg", next())
    }
}
