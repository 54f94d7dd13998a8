/*
 * Runs three independent BLE scans: a discovery flow of every iBeacon seen, a ranging flow limited
 * to registered beacons, and a system scan that delivers matches to a broadcast receiver through a
 * PendingIntent. The two flows are cold: collecting one starts its scan, and cancelling the
 * collection stops it. IBeaconParser parses each scan result, and ranging readings are merged into
 * _rangedBeacons, a state that outlives ranging sessions until it is cleared. The scanning and
 * ranging fields hold the callback of the latest session, and the stop methods act on that
 * callback.
 */
package com.example.ibeaconsample.data.datasource

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.ibeaconsample.data.parser.IBeaconParser
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.update

/**
 * BLE iBeacon scanner: foreground scanning, ranging of registered beacons and
 * OS-level (PendingIntent) background scanning.
 */
@SuppressLint("MissingPermission")
class BeaconScanner(private val context: Context) {

    companion object {
        private const val TAG = "BeaconScanner"
        private const val APPLE_COMPANY_ID = 0x004C
        private const val INTENT_SCAN_REQUEST_CODE = 1002
        private const val ACTION_BEACON_SCAN_RESULT = "com.example.ibeaconsample.BEACON_SCAN_RESULT"
    }

    @Volatile private var isScanning = false
    /**
     * Callback of the newest discovery session; stopScanning stops only this one.
     */
    private var scanCallback: ScanCallback? = null

    @Volatile private var rangingActive = false
    private var rangingCallback: ScanCallback? = null

    /**
     * Set only after a successful intent scan start; stopIntentBasedScan needs it to rebuild the
     * same PendingIntent.
     */
    private var intentReceiverClass: Class<out BroadcastReceiver>? = null

    /**
     * Shared by every ranging session and by updateRangedBeacons, so entries from earlier sessions
     * remain until cleared.
     */
    private val _rangedBeacons = MutableStateFlow<List<RegisteredBeacon>>(emptyList())

    /**
     * Scans for all nearby iBeacons; emits every beacon seen so far, in discovery order.
     */
    fun startScanning(): Flow<List<BeaconInfo>> = callbackFlow {
        // With Bluetooth off or absent, the flow closes with an IllegalStateException, which
        // reaches the collector.
        val scanner = getScanner() ?: run {
            close(IllegalStateException("Bluetooth is not available"))
            return@callbackFlow
        }
        // Keyed by identifier: a repeat sighting replaces the stored info but keeps its first
        // position, e.g. A, B, then A again gives [A', B].
        val found = LinkedHashMap<String, BeaconInfo>()
        val callback = beaconCallback { beacons ->
            beacons.forEach { found[it.identifier] = it }
            // trySend does not suspend, as a scan callback requires, and a send that fails is
            // dropped. Each send carries the full list so far.
            trySend(found.values.toList())
        }
        // No filters are set, so every advertisement is reported and the parser keeps only
        // iBeacons.
        scanner.startScan(null, lowLatencySettings(), callback)
        scanCallback = callback
        isScanning = true
        Log.d(TAG, "🔍 Scanning started")
        // The identity check keeps a cancelled older collector from resetting a newer session's
        // fields; in that case it only stops its own callback.
        awaitClose { if (scanCallback === callback) stopScanning() else stopScan(callback) }
    }

    /**
     * Stops the current scan started by [startScanning].
     */
    fun stopScanning() {
        // When no discovery scan is running, only the flags are reset.
        scanCallback?.let { stopScan(it) }
        scanCallback = null
        isScanning = false
        Log.d(TAG, "⏹️ Scanning stopped")
    }

    fun isScanningActive(): Boolean = isScanning

    /**
     * Ranged beacons, whether ranging runs or not.
     */
    fun getRangedBeacons(): StateFlow<List<RegisteredBeacon>> = _rangedBeacons.asStateFlow()

    /**
     * Merges [beacons] into the ranged state (replace by identifier, else append).
     */
    fun updateRangedBeacons(beacons: List<RegisteredBeacon>) {
        // update may rerun the merge if another thread changed the state meanwhile, which is
        // harmless because the merge has no side effects.
        _rangedBeacons.update { current ->
            val merged = current.associateByTo(LinkedHashMap()) { it.identifier }
            beacons.forEach { merged[it.identifier] = it }
            merged.values.toList()
        }
    }

    fun updateRangedBeacon(beacon: RegisteredBeacon) = updateRangedBeacons(listOf(beacon))

    fun clearRangedBeacons() {
        _rangedBeacons.value = emptyList()
    }

    /**
     * Stops ranging and empties the ranged state.
     */
    fun clearAllRangingInfo() {
        // stopRanging alone keeps the state; this also empties it.
        stopRanging()
        clearRangedBeacons()
    }

    /**
     * Ranges the [registered] beacons; emits the ranged list after each matching reading.
     */
    fun startRanging(registered: List<RegisteredBeacon>): Flow<List<RegisteredBeacon>> = callbackFlow {
        val scanner = getScanner() ?: run {
            close(IllegalStateException("Bluetooth is not available"))
            return@callbackFlow
        }
        // Registered entries that share an identifier collapse to the last one.
        val byIdentifier = registered.associateBy { it.identifier }
        val callback = beaconCallback { beacons ->
            val ranged = beacons.mapNotNull { info ->
                byIdentifier[info.identifier]?.copy(monitoringState = RegisteredBeacon.MonitoringState.INSIDE, info = info)
            }
            // Batches with no registered beacon change nothing and emit nothing.
            if (ranged.isNotEmpty()) {
                updateRangedBeacons(ranged)
                // Emits the whole merged state, which can include beacons from earlier sessions or
                // from updateRangedBeacons, not just this session's matches.
                trySend(_rangedBeacons.value)
            }
        }
        scanner.startScan(null, lowLatencySettings(), callback)
        rangingCallback = callback
        rangingActive = true
        Log.d(TAG, "📡 Ranging started for ${registered.size} beacons")
        awaitClose { if (rangingCallback === callback) stopRanging() else stopScan(callback) }
    }

    /**
     * Stops the ranging scan; the ranged state is kept.
     */
    fun stopRanging() {
        rangingCallback?.let { stopScan(it) }
        rangingCallback = null
        rangingActive = false
        Log.d(TAG, "⏹️ Ranging stopped")
    }

    fun isRangingActive(): Boolean = rangingActive

    /**
     * Starts an OS-level scan for [registered] that delivers results to [receiverClass].
     * @return true if the scan was started
     */
    fun startIntentBasedScan(
        registered: List<RegisteredBeacon>,
        receiverClass: Class<out BroadcastReceiver>
    ): Boolean {
        val scanner = getScanner() ?: return false
        // No scan is started without registered beacons, so the receiver never gets an unfiltered
        // scan.
        if (registered.isEmpty()) {
            Log.w(TAG, "⚠️ No registered beacons, Intent-based scan not started")
            return false
        }
        return try {
            // Low-power mode with every match reported and no report delay, so each matching
            // advertisement is delivered on its own.
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setReportDelay(0)
                .build()
            // One filter per beacon; a UUID that is not hex makes buildFilter throw, and the catch
            // turns that into false.
            val result = scanner.startScan(registered.map { buildFilter(it) }, settings, scanPendingIntent(receiverClass))
            // startScan with a PendingIntent returns 0 on success and an error code otherwise; the
            // receiver class is kept only on success.
            if (result == 0) {
                intentReceiverClass = receiverClass
                Log.i(TAG, "✅ Intent-based scan started for ${registered.size} beacons")
            } else {
                Log.e(TAG, "❌ Intent-based scan failed with code $result")
            }
            result == 0
        } catch (e: Exception) {
            Log.e(TAG, "❌ Intent-based scan failed: ${e.message}", e)
            false
        }
    }

    /**
     * Stops the OS-level scan started by [startIntentBasedScan], if any.
     */
    fun stopIntentBasedScan() {
        // Cleared before stopping, so a second call returns at once. With Bluetooth off, the field
        // is still cleared but no stop is sent.
        val receiverClass = intentReceiverClass ?: return
        intentReceiverClass = null
        getScanner()?.let { scanner ->
            try {
                // The PendingIntent is rebuilt with the same request code, receiver and action, so
                // it matches the one the scan was started with.
                scanner.stopScan(scanPendingIntent(receiverClass))
                Log.i(TAG, "⏹️ Intent-based scan stopped")
            } catch (e: Exception) {
                Log.e(TAG, "❌ Failed to stop Intent-based scan: ${e.message}", e)
            }
        }
    }

    /**
     * LE scanner, or null when Bluetooth is unavailable or off.
     */
    private fun getScanner(): BluetoothLeScanner? {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        // An adapter that exists but is disabled counts as unavailable.
        val scanner = if (adapter?.isEnabled == true) adapter.bluetoothLeScanner else null
        if (scanner == null) Log.w(TAG, "⚠️ Bluetooth is not available")
        return scanner
    }

    /**
     * Callback that parses each result batch and hands the iBeacons found to [onBeacons].
     */
    private fun beaconCallback(onBeacons: (List<BeaconInfo>) -> Unit) = object : ScanCallback() {
        // A single result is wrapped in a list so both callbacks share one path.
        override fun onScanResult(callbackType: Int, result: ScanResult) = handle(listOf(result))

        override fun onBatchScanResults(results: MutableList<ScanResult>) = handle(results)

        // A failed scan is only logged; the flow stays open and emits nothing more.
        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "❌ Scan failed with code $errorCode")
        }

        private fun handle(results: List<ScanResult>) {
            val beacons = results.mapNotNull { IBeaconParser.parseIBeacon(it) }
            // Results without a parsable iBeacon are dropped before onBeacons is called.
            if (beacons.isNotEmpty()) onBeacons(beacons)
        }
    }

    private fun stopScan(callback: ScanCallback) {
        try {
            // Stopping needs a scanner too, so if Bluetooth is off by then, no stop call is made.
            getScanner()?.stopScan(callback)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to stop scan: ${e.message}", e)
        }
    }

    private fun lowLatencySettings(): ScanSettings =
        ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

    /**
     * FLAG_MUTABLE lets the system add the scan results to the intent, and FLAG_UPDATE_CURRENT
     * refreshes an existing matching PendingIntent.
     */
    private fun scanPendingIntent(receiverClass: Class<out BroadcastReceiver>): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            INTENT_SCAN_REQUEST_CODE,
            Intent(context, receiverClass).setAction(ACTION_BEACON_SCAN_RESULT),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

    /**
     * Filter matching the iBeacon prefix, UUID, major and minor of [beacon] exactly.
     */
    private fun buildFilter(beacon: RegisteredBeacon): ScanFilter {
        // Dashes are removed and each hex pair becomes one byte, so a 36-character UUID gives 16
        // bytes; e.g. the pair 1a becomes 26.
        val uuid = beacon.uuid.replace("-", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Two fixed prefix bytes, then UUID, major and minor: 22 bytes for a 16-byte UUID.
        val data = byteArrayOf(0x02, 0x15) + uuid + shortBytes(beacon.major) + shortBytes(beacon.minor)
        // The all-ones mask makes every byte of data required to match.
        val mask = ByteArray(data.size) { 0xFF.toByte() }
        return ScanFilter.Builder().setManufacturerData(APPLE_COMPANY_ID, data, mask).build()
    }

    /**
     * Two bytes, high byte first; e.g. 1000 = 0x03E8 gives 0x03, 0xE8. Bits above the low 16 are
     * dropped, so 65536 encodes like 0.
     */
    private fun shortBytes(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())
}
