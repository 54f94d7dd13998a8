/*
 * Draws every screen in code inside one scrolling vertical layout. It redraws whenever
 * MainViewModel's permission or registration state changes, or when the user picks another screen.
 * The permission screen wins over registration, and the screen chosen through open is shown only
 * when both are satisfied. Each screen is built from sections, which tie a sub-layout to a flow
 * collected in screenScope. showScreen cancels that scope before clearing the views, so the
 * collectors of a replaced screen stop drawing. Per-screen ViewModels come from a store owned by
 * the activity and are cleared in onDestroy.
 */
package com.example.ibeaconsample

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.presentation.viewmodel.MainViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Launcher activity: reports registration and permission state to MainViewModel,
 * which loads the beacon list and starts monitoring when both are satisfied.
 * It is the app's only window and shows the screen that this state calls for: permissions,
 * registration, or the main screen with the registered beacons, discovery, scanner and settings.
 */
class MainActivity : Activity() {

    /**
     * The main screen's buttons lead to the other four; back from any of them returns to MAIN.
     */
    private enum class Screen { MAIN, REGISTERED, DISCOVERY, SCANNER, SETTINGS }

    /**
     * Lives for the whole activity and runs only the collector that decides which screen to show.
     */
    private val scope = MainScope()
    // Collectors of the screen on show; cancelled when another screen replaces it
    private var screenScope = MainScope()
    // The screens' ViewModels live as long as this activity, so a screen keeps its state on return
    private val viewModels = ViewModelStore()
    private lateinit var mainViewModel: MainViewModel
    private lateinit var content: LinearLayout
    /**
     * Kept across redraws, so a permission or registration change redraws this same screen instead
     * of returning to MAIN.
     */
    private var screen = Screen.MAIN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainViewModel = AppModule.provideMainViewModel(this)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        setContentView(ScrollView(this).apply { addView(content) })
        // combine emits once both flows have a value and again on every change of either. The
        // values are ignored because showScreen reads the current ones itself.
        scope.launch {
            combine(mainViewModel.allPermissionsGranted, mainViewModel.isUserRegistered) { _, _ -> }
                .collect { showScreen() }
        }
    }

    override fun onStart() {
        super.onStart()
        // Rechecked on each start, so changes made in system settings while the activity was
        // hidden are picked up on return. The use case is invoked with no arguments.
        mainViewModel.updateUserRegistrationState(AppModule.provideCheckRegistrationUseCase(this)())
        mainViewModel.updatePermissionState(
            AppModule.providePermissionManager(this).refreshPermissionState().allPermissionsGranted
        )
    }

    override fun onBackPressed() {
        // This also holds while a setup screen is shown, since screen may keep a non-MAIN value
        // behind it.
        if (screen == Screen.MAIN) super.onBackPressed() else open(Screen.MAIN)
    }

    override fun onDestroy() {
        // Cancelling both scopes stops every collector before the views and ViewModels go away.
        // clear runs each stored ViewModel's onCleared.
        scope.cancel()
        screenScope.cancel()
        viewModels.clear()
        super.onDestroy()
    }

    private fun open(next: Screen) {
        screen = next
        showScreen()
    }

    private fun showScreen() {
        // Cancelled before the views are removed, so old collectors cannot draw into sections no
        // longer shown. A fresh scope is needed because a cancelled one starts no new coroutines.
        screenScope.cancel()
        screenScope = MainScope()
        content.removeAllViews()
        // The order sets precedence: missing permissions win over missing registration, which wins
        // over the chosen screen.
        when {
            !mainViewModel.allPermissionsGranted.value -> content.permissionScreen()
            !mainViewModel.isUserRegistered.value -> content.registrationScreen()
            else -> when (screen) {
                Screen.MAIN -> content.mainScreen()
                Screen.REGISTERED -> content.registeredBeaconsScreen()
                Screen.DISCOVERY -> content.discoveryScreen()
                Screen.SCANNER -> content.scannerScreen()
                Screen.SETTINGS -> content.settingsScreen()
            }
        }
    }

    private fun LinearLayout.permissionScreen() {
        // Its buttons open system settings; on return, onStart refreshes the permission state,
        // which is what moves the app past this screen.
        val vm = viewModel { AppModule.providePermissionRequiredViewModel(this@MainActivity) }
        text("권한 설정이 필요합니다")
        // Redrawn from the permission state flow, so each status line and the buttons beside it
        // follow the latest check.
        section(vm.getPermissionState()) {
            text("위치: ${vm.getLocationStatusText()}")
            if (vm.shouldShowLocationSettingsButton()) button("위치 권한 설정") { vm.openAppSettings() }
            text("블루투스: ${vm.getBluetoothStatusText()}")
            if (vm.shouldShowBluetoothSettingsButton()) button("블루투스 설정") { vm.openBluetoothSettings() }
            text("배터리 최적화: ${vm.getBatteryOptimizationStatusText()}")
            if (vm.shouldShowBatteryOptimizationButton()) {
                button("배터리 최적화 예외 설정") { vm.openBatteryOptimizationSettings() }
            }
            if (vm.isSamsungDevice()) button("삼성 배터리 설정") { vm.openSamsungBatterySettings() }
            text("활동 인식: ${vm.getActivityRecognitionStatusText()}")
            if (vm.shouldShowActivityRecognitionButton()) {
                button("활동 인식 권한 설정") { vm.openActivityRecognitionSettings() }
            }
        }
    }

    private fun LinearLayout.registrationScreen() {
        val vm = viewModel { AppModule.provideUserRegistrationViewModel(this@MainActivity) }
        text("사용자 등록")
        // Created outside any section, so typed text survives redraws of the loading and error
        // parts.
        val nickname = EditText(context).also { it.hint = "닉네임"; addView(it) }
        // button returns the Button, so the loading section below can disable it.
        val register = button("등록") {
            vm.clearError()
            vm.registerUser(nickname.text.toString())
        }
        // While loading, the register button is disabled, so extra taps fire nothing until the
        // attempt ends.
        section(vm.isLoading) { loading ->
            register.isEnabled = !loading
            if (loading) text("등록 중...")
        }
        section(vm.errorMessage) { error -> error?.let { text(it) } }
        // A non-null nickname means registration went through; reporting it to mainViewModel is
        // how the onCreate collector leaves this screen.
        show(vm.registeredNickname.filterNotNull()) { mainViewModel.updateUserRegistrationState(true) }
    }

    private fun LinearLayout.mainScreen() {
        // The overlay flag is read only when the loading state emits, not observed, so a change to
        // it alone shows up at the next state change.
        section(mainViewModel.beaconLoadingState) { state ->
            if (mainViewModel.shouldShowBeaconLoadingOverlay) {
                text(state.errorMessage ?: "비콘 목록을 불러오는 중...")
                if (state.isError) button("다시 시도") { mainViewModel.retryLoadProductionBeacons() }
            }
        }
        button("비콘 목록 새로고침") { mainViewModel.manualRefreshBeacons() }
        button("등록된 비콘") { open(Screen.REGISTERED) }
        button("비콘 찾기") { open(Screen.DISCOVERY) }
        button("스캐너") { open(Screen.SCANNER) }
        button("설정") { open(Screen.SETTINGS) }
    }

    private fun LinearLayout.registeredBeaconsScreen() {
        val vm = viewModel { AppModule.provideRegisteredBeaconsViewModel(this@MainActivity) }
        text("등록된 비콘")
        // The whole list is redrawn on each emission, with one remove button per beacon bound to
        // its identifier.
        section(vm.registeredBeacons) { beacons ->
            if (beacons.isEmpty()) text("등록된 비콘이 없습니다")
            beacons.forEach { beacon ->
                text(beacon.displayName)
                button("삭제") { vm.unregisterBeacon(beacon.identifier) }
            }
        }
        // Start and stop are passed as function references, so the shared helper drives this
        // screen's ViewModel.
        ranging(vm.isRanging, vm.rangedBeacons, vm::startRanging, vm::stopRanging)
        section(vm.closestBeacon) { beacon -> beacon?.let { text("가장 가까운 비콘\n${it.displayName} (${it.rssi} dBm)") } }
        section(vm.errorMessage) { error -> error?.let { text(it) } }
    }

    private fun LinearLayout.discoveryScreen() {
        val vm = viewModel { AppModule.provideBeaconDiscoveryViewModel(this@MainActivity) }
        text("비콘 찾기")
        // Paired so one redraw covers both values: (true, 12) shows the countdown with a stop
        // button, while (false, any) shows only a start button.
        section(combine(vm.isScanning, vm.timeRemaining) { scanning, seconds -> scanning to seconds }) { (scanning, seconds) ->
            if (scanning) {
                text("스캔 중... ${seconds}초 남음")
                button("스캔 중지") { vm.stopScanning() }
            } else {
                button("스캔 시작") { vm.startScanning() }
            }
        }
        section(vm.scanComplete) { complete -> if (complete) text("스캔 완료") }
        section(vm.sortedBeacons) { beacons ->
            beacons.forEach { beacon ->
                text("${beacon.displayName} (${beacon.rssi} dBm)")
                button("등록") { vm.registerBeacon(beacon) }
            }
        }
        section(vm.errorMessage) { error -> error?.let { text(it) } }
    }

    private fun LinearLayout.scannerScreen() {
        val vm = viewModel { AppModule.provideScannerViewModel(this@MainActivity) }
        // Alias fields outlive the redraws of the scan results, so typed text is kept
        val aliases = mutableMapOf<String, EditText>()
        text("스캐너")
        section(vm.isScanning) { scanning ->
            if (scanning) button("스캔 중지") { vm.stopScanning() } else button("스캔 시작") { vm.startScanning() }
        }
        section(vm.scannedBeacons) { beacons ->
            beacons.forEach { beacon ->
                text("${beacon.displayName} (${beacon.rssi} dBm)")
                // getOrPut keeps one field per identifier across redraws. The section removed its
                // views first, so the field has no parent when it is added again and addView does
                // not throw.
                val alias = aliases.getOrPut(beacon.identifier) { EditText(context).also { it.hint = "별칭" } }
                addView(alias)
                // The alias is read when tapped, not when drawn, so the latest typed text is used.
                button("등록") { vm.registerBeacon(beacon, alias.text.toString()) }
            }
        }
        section(vm.registeredBeacons) { beacons -> beacons.forEach { text("등록됨: ${it.displayName}") } }
        ranging(vm.isRanging, vm.rangedBeacons, vm::startRanging, vm::stopRanging)
        text("이벤트 로그")
        section(vm.events) { events -> events.forEach { text("${it.type}: ${it.message}") } }
        section(vm.errorMessage) { error -> error?.let { text(it) } }
    }

    private fun LinearLayout.settingsScreen() {
        val vm = viewModel { AppModule.provideSettingsViewModel(this@MainActivity) }
        // Runs on every draw of this screen, including a return to it or a redraw after a state
        // change, so the shown values are reloaded each time.
        vm.refresh()
        text("설정")
        // Paired so the registration line is drawn once from both values.
        section(combine(vm.isUserRegistered, vm.serverNickname) { registered, nickname -> registered to nickname }) { (registered, nickname) ->
            text(if (registered) "등록된 사용자: $nickname" else "등록되지 않음")
        }
        val api = Switch(context).also { it.text = "서버 API 사용"; addView(it) }
        show(vm.isApiEnabled) { api.isChecked = it }
        api.setOnCheckedChangeListener { _, checked -> vm.setApiEnabled(checked) }
        button("모니터링 중지") { vm.stopMonitoring() }
    }

    /** Start/stop ranging and the ranged beacons' signal, shared by two screens */
    private fun LinearLayout.ranging(
        isRanging: Flow<Boolean>,
        rangedBeacons: Flow<List<RegisteredBeacon>>,
        start: () -> Unit,
        stop: () -> Unit
    ) {
        // Only one of the two buttons exists at a time; the callbacks serve directly as click
        // handlers.
        section(isRanging) { ranging -> if (ranging) button("거리 측정 중지", stop) else button("거리 측정 시작", start) }
        section(rangedBeacons) { beacons ->
            beacons.forEach { text("${it.displayName}: ${it.info?.rssi?.let { rssi -> "$rssi dBm" } ?: "신호 없음"}") }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T : ViewModel> viewModel(crossinline factory: () -> T): T =
        ViewModelProvider(viewModels, object : ViewModelProvider.Factory {
            override fun <VM : ViewModel> create(modelClass: Class<VM>): VM = factory() as VM
        })[T::class.java]

    /** Runs [draw] on each value of [flow] while the current screen shows */
    private fun <T> show(flow: Flow<T>, draw: (T) -> Unit) {
        // Launched in screenScope, so collection ends when showScreen replaces the screen or the
        // activity is destroyed.
        screenScope.launch { flow.collect { draw(it) } }
    }

    /** A part of the screen that is drawn afresh on each value of [flow] */
    private fun <T> LinearLayout.section(flow: Flow<T>, draw: LinearLayout.(T) -> Unit) {
        // The sub-layout is added at call time, so call order fixes its place among siblings even
        // though its content is drawn later and redrawn often.
        val section = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        addView(section)
        show(flow) {
            // Cleared before each draw, so a redraw replaces the old content instead of appending
            // to it.
            section.removeAllViews()
            section.draw(it)
        }
    }

    private fun LinearLayout.text(value: String) = addView(TextView(context).also { it.text = value })

    /**
     * Returns the button so callers can change it later, as the registration screen does.
     */
    private fun LinearLayout.button(label: String, onClick: () -> Unit): Button =
        Button(context).also {
            it.text = label
            it.setOnClickListener { onClick() }
            addView(it)
        }
}
