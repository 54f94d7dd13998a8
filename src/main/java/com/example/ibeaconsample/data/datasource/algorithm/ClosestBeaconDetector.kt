package com.example.ibeaconsample.data.datasource.algorithm

import android.content.SharedPreferences
import android.util.Log
import com.example.ibeaconsample.data.datasource.StepBasedMovementDetector
import com.example.ibeaconsample.data.datasource.UserActivityManager
import com.example.ibeaconsample.domain.model.BeaconInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manages closest beacon detection with stable broadcasting
 * Uses hysteresis to prevent frequent closest beacon updates
 * Integrates RSSI filtering, averaging, and notification throttling
 */
class ClosestBeaconDetector(
    private val sharedPreferences: SharedPreferences,
    private val userActivityManager: UserActivityManager,
    private val stepBasedMovementDetector: StepBasedMovementDetector
) {
    private var lastClosestBeacon: BeaconInfo? = null
    private var lastAnyBeaconDetectedTime = 0L // 마지막으로 아무 비콘이든 감지된 시간
    private var lastCheckTime = 0L // 스로틀링 시간 추적
    private var pendingClosest: BeaconInfo? = null // 대기 중인 최근접 비콘
    private var pendingAllBeacons: Map<String, BeaconInfo>? = null // 대기 중인 전체 비콘
    private var lastPeriodicReportTime: Long? = null // 마지막 Periodic 보고 시간
    private var consecutiveRejections = 0 // 연속 거부 횟수
    private var isRestoring = false // 복원 중 플래그

    // 읽기 전용 UI 업데이트 Flow
    private val _closestBeaconFlow = MutableStateFlow<BeaconInfo?>(null)
    val closestBeacon: StateFlow<BeaconInfo?> = _closestBeaconFlow.asStateFlow()

    init {
        restoreLastClosestBeacon()
    }

    // 현재 비콘 정보 조회 및 동기화 (통합 로직)
    fun getCurrentClosestBeacon(): BeaconInfo? = lastClosestBeacon

    /**
     * Persists whatever is current, and a null value erases the stored entry.
     */
    fun saveCurrentBeacon() = saveLastClosestBeacon(lastClosestBeacon)

    fun clearCurrentBeacon() {
        // Only memory is cleared. The stored copy remains until saveCurrentBeacon runs with null.
        lastClosestBeacon = null
        Log.d(TAG, "🔄 lastClosestBeacon cleared (API failed, will retry on next detection)")
    }

    fun getLastDetectedTime(): Long = lastAnyBeaconDetectedTime
    fun setLastDetectedTime(time: Long) {
        lastAnyBeaconDetectedTime = time
        Log.d(TAG, "🕐 lastAnyBeaconDetectedTime set to $time")
    }

    fun updateClosestBeaconForUI(beacon: BeaconInfo?) {
        // The flow is updated only by this call. checkAndNotify and the timeout change
        // lastClosestBeacon but not the flow.
        _closestBeaconFlow.value = beacon
        Log.d(TAG, "📱 UI Flow updated: ${beacon?.displayName ?: "null"}")
    }

    // RSSI history for each beacon (latest measurements)
    private val rssiHistory = mutableMapOf<String, MutableList<RSSIMeasurement>>()

    // Kalman filters for each beacon (smoothing noisy RSSI values)
    private val kalmanFilters = mutableMapOf<String, RSSIKalmanFilter>()

    companion object {
        private const val TAG = "ClosestBeaconDetector"
        private const val SELECT_TAG = "BEACON_SELECT"
        private const val KEY_LAST_CLOSEST_BEACON = "last_closest_beacon"
        private const val BEACON_DATA_SEPARATOR = "|"
        private const val THROTTLE_DURATION = 300L // 300ms throttling
        const val CLOSEST_BEACON_TIMEOUT = 60000L // 60초

        const val BEACON_HISTORY_DURATION = 3000L      // 3초
        private const val ACTIVE_BEACON_DURATION = 2000L     // 2초 이내 = 활성
        private const val ACTIVE_SCANNING_THRESHOLD = 5000L  // 5초
        private const val MIN_WAIT_TIME = 2000L              // 최소 대기 시간 2초 (이전 비콘 사라진 경우)
        private const val MIN_SAMPLES_FOR_SWITCH = 2         // 최소 2개 샘플 필요 (데이터 신뢰성)

        private const val RSSI_HYSTERESIS = 15              // 15dBm 히스테리시스 (빈번한 전환 방지)

        // 연속 거부 누적 시 Hysteresis 임계값 상향 (예: 15 -> 20)
        private const val REJECTION_THRESHOLD_BOOST = 5 // 연속 거부 누적 시 임계값에 더하는 값 (dBm)
        private const val MAX_CONSECUTIVE_REJECTIONS = 3 // 연속 거부가 3회 이상이면 임계값 상향

        // 이전 비콘이 사라진 뒤 경과 시간별 전환 기준
        private const val RELAXED_SWITCH_TIME = 10_000L  // 2~10초: 조건 충족 시 전환
        private const val FORCE_SWITCH_TIME = 35_000L    // 10~35초: STILL이면 B >= A면 전환

        private const val AGE_PENALTY_PER_SECOND = 0.0 // age penalty disabled
    }

    /**
     * 나이 페널티를 적용한 유효 RSSI
     */
    fun calculateEffectiveRSSI(beacon: BeaconInfo, now: Long): Int {
        val age = (now - beacon.lastSeenTimestamp) / 1000.0  // seconds
        val penalty = (age * AGE_PENALTY_PER_SECOND).toInt()
        return beacon.rssi - penalty
    }

    /**
     * 현재 감지되는 모든 비콘 중 가장 가까운 것을 선택
     */
    fun findClosestBeacon(beacons: List<BeaconInfo>): BeaconInfo? {
        if (beacons.isEmpty()) return null

        val now = System.currentTimeMillis()

        val activeBeaconKeys = getActiveBeaconKeys()

        Log.i(SELECT_TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        Log.i(SELECT_TAG, "📡 감지된 비콘: ${beacons.size}개 | 활성 비콘(2초): ${activeBeaconKeys.size}개")
        if (activeBeaconKeys.isNotEmpty()) {
            val activeBeaconInfo = activeBeaconKeys.map { it.substringAfterLast("-") }
            Log.i(SELECT_TAG, "   활성: ${activeBeaconInfo.sorted().joinToString(", ")}")
        }

        beacons.sortedByDescending { it.rssi }.forEachIndexed { index, info ->
            val effectiveRSSI = calculateEffectiveRSSI(info, now)
            val isActive = activeBeaconKeys.contains(info.identifier)
            val marker = if (isActive) "●" else "○"
            Log.i(SELECT_TAG, "  $marker ${index + 1}. ${info.major}:${info.minor} | RSSI: ${info.rssi}dBm")
        }

        // Find beacon with strongest effective RSSI
        val closestBeacon = beacons.maxByOrNull { calculateEffectiveRSSI(it, now) }

        closestBeacon?.let {
            Log.i(SELECT_TAG, "✅ 선택: ${it.major}:${it.minor} (RSSI: ${it.rssi}dBm)")
        }

        return closestBeacon
    }

    /**
     * RSSI 값을 히스토리에 추가 - Kalman 필터 적용
     */
    fun processRangingResult(beacons: List<BeaconInfo>) {
        val now = System.currentTimeMillis()

        for (beacon in beacons) {
            val identifier = beacon.identifier

            // Kalman 필터 적용 (노이즈 완화)
            val kalman = kalmanFilters.getOrPut(identifier) { RSSIKalmanFilter() }
            kalman.filter(beacon.rssi)

            // 히스토리 추가
            val history = rssiHistory.getOrPut(identifier) { mutableListOf() }
            // History stores the raw RSSI, not the filtered value. Every average built from
            // rssiHistory (GTM, getAverageRssi, getRecentAverageRssi) works on unfiltered samples.
            history.add(RSSIMeasurement(beacon.rssi, now))
        }

        // 30초 초과된 오래된 데이터 정리 (슬라이딩 윈도우)
        val cutoff = now - 30000L
        rssiHistory.forEach { (_, history) ->
            history.removeAll { it.timestamp < cutoff }
        }

        // 빈 히스토리 정리
        rssiHistory.entries.removeIf { it.value.isEmpty() }

        // Kalman 필터링 결과 로깅 (첫 번째 비콘만 샘플 로깅)
        beacons.firstOrNull()?.let { beacon ->
            val identifier = beacon.identifier
            val filteredRssi = kalmanFilters[identifier]?.getCurrentEstimate()?.toInt() ?: beacon.rssi
            if (beacon.rssi != filteredRssi) {
                Log.d(TAG, "📊 Kalman: ${beacon.rssi}dBm → ${filteredRssi}dBm (${identifier.takeLast(8)})")
            }
        }

        Log.d(TAG, "📊 RSSI History: ${rssiHistory.size} beacons, total ${rssiHistory.values.sumOf { it.size }} samples")
    }

    /**
     * 전역 GTM(Global Trimmed Mean) 알고리즘으로 가장 가까운 비콘 찾기
     *
     * 처리 순서:
     * 1. 모든 비콘의 RSSI 샘플 수집 (등록된 비콘만)
     * 2. 전체 샘플 기준 floor(n * 20%) 개 극단값 제거
     * 3. 유효 범위 내 샘플로 각 비콘 평균 계산
     * 4. 가장 높은 평균 RSSI 비콘 반환
     *
     * @param registeredBeacons 등록된 비콘 목록
     * @return GTM 알고리즘 기준 가장 가까운 등록된 비콘, 또는 null
     */
    fun findClosestBeaconByGlobalTrimmedMean(registeredBeacons: List<BeaconInfo>): BeaconInfo? {
        // 등록된 비콘의 identifier 집합
        val registeredIdentifiers = registeredBeacons.map { it.identifier }.toSet()

        // 등록된 비콘의 히스토리만 필터링
        val registeredHistory = rssiHistory.filterKeys { it in registeredIdentifiers }

        if (registeredHistory.isEmpty()) {
            Log.d(TAG, "📊 GTM: No RSSI history for registered beacons")
            return null
        }

        // 1. 모든 등록 비콘의 RSSI 샘플을 하나의 풀로 수집
        val allRssi = registeredHistory.values.flatMap { samples -> samples.map { it.rssi } }
        if (allRssi.isEmpty()) {
            Log.d(TAG, "📊 GTM: No RSSI samples")
            return null
        }

        // 2. 전체 샘플 기준 20% 극단값 제거 계산
        val validRange: IntRange
        // Trimming needs at least 5 samples. trimCount is floor(n * 0.2), so n = 5..9 trims 1 per
        // end and n = 12 trims 2. For 12 samples the kept range is sorted[2]..sorted[9].
        if (allRssi.size >= 5) {
            val sorted = allRssi.sorted()
            val trimCount = (sorted.size * 0.20).toInt()
            val lowerBound = sorted[trimCount]
            val upperBound = sorted[sorted.size - 1 - trimCount]
            // The bounds are inclusive, so every sample equal to a bound value survives, even
            // duplicates beyond trimCount.
            validRange = lowerBound..upperBound
            Log.d(TAG, "📊 GTM: Trim $trimCount samples from each end, valid range: $lowerBound ~ $upperBound dBm")
        } else {
            // 5개 미만이면 트리밍 없이 전체 사용
            validRange = Int.MIN_VALUE..Int.MAX_VALUE
            Log.d(TAG, "📊 GTM: Less than 5 samples, no trimming")
        }

        // 3. 각 비콘의 유효 범위 내 샘플로 평균 계산
        val beaconAverages = registeredHistory.mapNotNull { (identifier, samples) ->
            val validRssi = samples.map { it.rssi }.filter { it in validRange }
            if (validRssi.isEmpty()) null
            else identifier to validRssi.average()
        }

        if (beaconAverages.isEmpty()) {
            Log.d(TAG, "📊 GTM: No valid averages after trimming")
            return null
        }

        // 4. 가장 높은 평균 RSSI 비콘 선택
        val best = beaconAverages.maxByOrNull { it.second }

        best?.let {
            Log.d(TAG, "📊 GTM Result: ${it.first} with avg ${"%.1f".format(it.second)} dBm")
        }

        // 5. identifier로 등록된 BeaconInfo를 찾아 반환
        return best?.let { (identifier, _) ->
            registeredBeacons.find { it.identifier == identifier }
        }
    }

    /**
     * 비콘의 평균 RSSI 계산 (전체 히스토리)
     */
    private fun getAverageRssi(beaconKey: String): Double? {
        val history = rssiHistory[beaconKey] ?: return null
        if (history.isEmpty()) return null  // 빈 히스토리 체크

        return history.map { it.rssi }.average()
    }

    /**
     * 비콘의 샘플 개수 조회
     */
    private fun getSampleCount(beaconKey: String): Int {
        // Counts all samples in the 30 s window, not only recent ones. A beacon with 2 old samples
        // still passes MIN_SAMPLES_FOR_SWITCH.
        return rssiHistory[beaconKey]?.size ?: 0
    }

    /**
     * 최근 N개 샘플 평균 RSSI 계산 (사라진 비콘 처리용)
     */
    private fun getRecentAverageRssi(beaconKey: String, count: Int = 3): Double? {
        val history = rssiHistory[beaconKey] ?: return null
        if (history.isEmpty()) return null

        // 타임스탬프 기준 최신 N개 선택
        val recentSamples = history
            .sortedByDescending { it.timestamp }
            .take(count)
            .map { it.rssi }

        if (recentSamples.isEmpty()) return null

        return recentSamples.average()
    }

    /**
     * 2초 이내 활성화된 비콘 목록
     */
    private fun getActiveBeaconKeys(): Set<String> {
        val now = System.currentTimeMillis()
        // A beacon is active only if processRangingResult recorded a sample for it within the last
        // 2 s. This check depends on history being fed before checkAndNotify runs.
        val cutoff = now - ACTIVE_BEACON_DURATION  // 2초

        return rssiHistory.filter { (_, history) ->
            history.any { it.timestamp >= cutoff }
        }.keys
    }

    /**
     * Periodic 10초 타이머용 GTM 체크
     *
     * 조건:
     * 1. 마지막 보고로부터 10초 이상 경과
     *
     * @param registeredBeacons 등록된 비콘 목록
     * @return 현재 최근접 비콘 (GTM 결과로 전환하지 않음), 또는 null
     */
    fun checkPeriodicReport(
        registeredBeacons: List<BeaconInfo>
    ): BeaconInfo? {
        val now = System.currentTimeMillis()

        // 1. 마지막 보고로부터 10초 미만이면 Skip
        lastPeriodicReportTime?.let { lastReport ->
            val elapsedSeconds = (now - lastReport) / 1000.0
            if (elapsedSeconds < 10.0) {
                Log.d(TAG, "⏱️ Periodic: ${"%.1f".format(elapsedSeconds)}s < 10.0s, skipping")
                return null
            }
        }

        // 2. GTM 알고리즘으로 가장 가까운 비콘 계산
        val gtmBeacon = findClosestBeaconByGlobalTrimmedMean(registeredBeacons) ?: run {
            Log.d(TAG, "⏱️ Periodic: No beacon from GTM algorithm")
            return null
        }

        // 3. 타이머 업데이트
        lastPeriodicReportTime = now

        // 4. GTM 결과가 현재 비콘과 같은지 확인 (로깅용)
        val currentIdentifier = lastClosestBeacon?.identifier
        if (currentIdentifier != gtmBeacon.identifier) {
            Log.w(TAG, "⚠️ GTM suggests different beacon: ${gtmBeacon.identifier} (ignored, using current)")
        } else {
            Log.i(TAG, "📊 GTM confirms current beacon: ${gtmBeacon.identifier}")
        }

        // 5. 현재 비콘 반환 (GTM 결과 아님)
        return lastClosestBeacon
    }

    /**
     * Periodic 타이머 리셋 (전환 발생 시 호출)
     */
    fun resetPeriodicTimer() {
        // Sets the timer to now rather than clearing it, so the next periodic report waits a full
        // 10 s after a switch.
        lastPeriodicReportTime = System.currentTimeMillis()
        Log.d(TAG, "🔄 Periodic timer reset (beacon changed)")
    }

    /**
     * 새 비콘이 현재 최근접 비콘인지 확인하고 필요시 업데이트
     * 히스테리시스 로직 + 스로틀링 적용
     *
     * @return true면 closestBeacon이 변경되어야 함
     */
    fun checkAndNotify(closest: BeaconInfo, allDetectedBeacons: Map<String, BeaconInfo>): Boolean {
        val now = System.currentTimeMillis()

        // 스로틀링 체크
        if (now - lastCheckTime < THROTTLE_DURATION) {
            // Throttling 중: 더 강한 비콘만 pending에 저장
            if (pendingClosest == null || closest.rssi > pendingClosest!!.rssi) {
                pendingClosest = closest
                pendingAllBeacons = allDetectedBeacons
                Log.d(TAG, "⏱️ Throttled & updated pending: ${closest.rssi}dBm (${now - lastCheckTime}ms)")
            } else {
                Log.d(TAG, "⏱️ Throttled: ${closest.rssi}dBm ≤ pending ${pendingClosest!!.rssi}dBm")
            }
            Log.i(SELECT_TAG, "⏱️ 스로틀: ${now - lastCheckTime}ms < ${THROTTLE_DURATION}ms → 대기")
            return false
        }

        // pending이 있으면 pending 사용, 없으면 처리한 closest 사용
        val targetClosest = pendingClosest ?: closest
        pendingClosest = null
        pendingAllBeacons = null
        // lastCheckTime moves only on calls that pass the throttle. Rejected candidates therefore
        // still start a new 300 ms window.
        lastCheckTime = now

        val oldBeacon = lastClosestBeacon

        // 기존 closest가 있을 경우, 히스테리시스 적용
        if (oldBeacon != null) {
            val oldKey = oldBeacon.identifier
            val newKey = targetClosest.identifier

            val activeBeaconKeys = getActiveBeaconKeys()
            val isPreviousBeaconStillDetected = activeBeaconKeys.contains(oldKey)

            Log.d(TAG, "🔍 Active beacons: ${activeBeaconKeys.size} | lastBeacon active: $isPreviousBeaconStillDetected")

            // Case 1: 같은 비콘 (MAJOR/MINOR 기준)
            if (oldKey == newKey) {
                // lastSeenTimestamp 업데이트
                lastClosestBeacon = targetClosest.copy(lastSeenTimestamp = now)
                Log.i(SELECT_TAG, "🔵 시나리오1: 동일 비콘 유지 (${targetClosest.major}:${targetClosest.minor})")
                return false  // UI 업데이트 필요 없음 (같은 비콘)
            }

            // Case 2: 다른 비콘
            // 이전 비콘이 사라진 경우 → 경과 시간/상태별 조건으로 전환
            if (!isPreviousBeaconStillDetected) {
                Log.i(SELECT_TAG, "🟠 시나리오3: 다른 비콘 + 이전 비콘 사라짐")
                Log.i(SELECT_TAG, "   이전: ${oldBeacon.major}:${oldBeacon.minor} | 후보: ${targetClosest.major}:${targetClosest.minor} (${targetClosest.rssi}dBm)")

                // 이전 비콘 마지막 감지 후 최소 2초 대기
                val timeSinceOldSeen = now - oldBeacon.lastSeenTimestamp
                // For example, if the old beacon last won 1.5 s ago, no switch happens yet,
                // whatever the candidate's strength.
                if (timeSinceOldSeen < MIN_WAIT_TIME) {
                    Log.d(TAG, "⏳ Waiting for previous beacon: ${timeSinceOldSeen}ms < ${MIN_WAIT_TIME}ms")
                    Log.i(SELECT_TAG, "❌ 대기시간 부족: ${timeSinceOldSeen / 1000.0}초 < 3초 → 전환 거부")
                    return false
                }

                // 새 비콘도 최소 샘플 수 필요
                val newSampleCount = getSampleCount(newKey)
                if (newSampleCount < MIN_SAMPLES_FOR_SWITCH) {
                    Log.d(TAG, "🔒 Not enough samples for new beacon: ${newKey} has $newSampleCount < $MIN_SAMPLES_FOR_SWITCH required")
                    Log.i(SELECT_TAG, "❌ 샘플 부족: ${newSampleCount}개 < ${MIN_SAMPLES_FOR_SWITCH}개 → 전환 거부")
                    return false
                }

                // 이전 비콘 필터 추정값과 새 비콘 최근 3개 샘플 평균
                val oldFiltered = kalmanFilters[oldKey]?.getCurrentEstimate() ?: oldBeacon.rssi.toDouble()
                val newRecentAvg = getRecentAverageRssi(newKey, count = 3) ?: targetClosest.rssi.toDouble()

                Log.i(SELECT_TAG, "   새 비콘 최근3개 평균: ${"%.1f".format(newRecentAvg)}dBm")
                Log.i(SELECT_TAG, "   이전 비콘 필터 추정: ${"%.1f".format(oldFiltered)}dBm")

                val timeElapsedSec = timeSinceOldSeen / 1000.0
                Log.i(SELECT_TAG, "   경과 시간: ${"%.1f".format(timeElapsedSec)}초")

                // Activity 기반 동적 조건 분기
                val isWalking = stepBasedMovementDetector.isWalking()
                val isUserStill = userActivityManager.isUserStill()
                // The user counts as moving if either source says so. STILL requires the step
                // detector to report not walking and activity recognition to report still.
                val isAnyMoving = isWalking || !isUserStill
                val isStill = !isAnyMoving
                Log.i(SELECT_TAG, "   Step Detector: ${if (isWalking) "WALKING" else "STILL"}")
                Log.i(SELECT_TAG, "   Activity Recognition: ${if (isUserStill) "STILL" else "NOT_STILL"}")
                Log.i(SELECT_TAG, "   최종 상태: ${if (isAnyMoving) "NOT_STILL (이동)" else "STILL"}")

                // Tiers by time since the old beacon last won. Under 10 s, the candidate needs an
                // average >= the old estimate. From 10 to 35 s, only STILL needs that. From 35 s
                // on, the same rule applies.
                when {
                    // 2~10초: 조건 충족 (새>=이전) 시 전환
                    timeSinceOldSeen < RELAXED_SWITCH_TIME -> {
                        // The comparison is against the old beacon's filtered estimate. For
                        // example, a -72.0 average versus a -70.0 estimate is rejected, while
                        // -70.0 versus -70.0 passes.
                        if (newRecentAvg < oldFiltered) {
                            Log.i(SELECT_TAG, "❌ 2~10초: 새 비콘이 더 약함 (${"%.1f".format(newRecentAvg)} < ${"%.1f".format(oldFiltered)}) → 전환 거부")
                            return false
                        }
                        Log.i(SELECT_TAG, "✅ 2~10초: 조건 충족 → 전환")
                    }

                    // 10~35초: STILL이면 B >= A 필요, NOT_STILL이면 빠른 전환
                    timeSinceOldSeen < FORCE_SWITCH_TIME -> {
                        if (isStill) {

                            if (newRecentAvg < oldFiltered) {
                                Log.i(SELECT_TAG, "❌ 10~35초 + STILL: 새 비콘이 더 약함 → 전환 거부 (신호 변동)")
                                return false
                            }
                            Log.i(SELECT_TAG, "✅ 10~35초 + STILL: B >= A 충족 → 전환")
                        } else {
                            Log.i(SELECT_TAG, "✅ 10~35초 + NOT_STILL: 이동 중 → 빠른 전환")
                        }
                    }

                    // 35초 이상: STILL이면 B >= A 필요, NOT_STILL이면 무조건 전환
                    else -> {
                        if (isStill) {
                            if (newRecentAvg < oldFiltered) {
                                Log.i(SELECT_TAG, "❌ 35초+ + STILL: 새 비콘이 더 약함 → 전환 거부 (신호 변동)")
                                return false
                            }
                            Log.i(SELECT_TAG, "✅ 35초+ + STILL: B >= A 충족 → 전환")
                        } else {
                            Log.i(SELECT_TAG, "✅ 35초+ + NOT_STILL: 이동 중 → 무조건 전환")
                        }
                    }
                }

                Log.i(TAG, "⚡ Previous beacon gone ${timeSinceOldSeen}ms, switching to new beacon (${newSampleCount} samples, recent3avg ${"%.1f".format(newRecentAvg)}dBm)")
                Log.i(SELECT_TAG, "✅ 이전 비콘 사라짐: ${timeElapsedSec}초 경과 + ${newSampleCount}개 샘플 + 최근3개 ${"%.1f".format(newRecentAvg)}dBm → 전환!")
            }
            // Case 3: 다른 비콘 + 이전 비콘이 아직 감지됨 → 히스테리시스 적용
            else {
                Log.i(SELECT_TAG, "🟡 시나리오2: 다른 비콘 + 이전 비콘 여전히 감지")
                Log.i(SELECT_TAG, "   현재: ${oldBeacon.major}:${oldBeacon.minor} | 후보: ${targetClosest.major}:${targetClosest.minor}")

                // 새 비콘 최소 샘플 수 확인
                val newSampleCount = getSampleCount(newKey)
                if (newSampleCount < MIN_SAMPLES_FOR_SWITCH) {
                    Log.d(TAG, "🔒 Not enough samples: ${newKey} has $newSampleCount < $MIN_SAMPLES_FOR_SWITCH required")
                    Log.i(SELECT_TAG, "❌ 샘플 부족: ${newSampleCount}개 < ${MIN_SAMPLES_FOR_SWITCH}개 → 전환 거부")
                    return false
                }

                // 두 비콘 모두 평균 RSSI 계산
                val avgNewRssi = getAverageRssi(newKey) ?: targetClosest.rssi.toDouble()
                val avgOldRssi = getAverageRssi(oldKey) ?: oldBeacon.rssi.toDouble()

                // 히스테리시스 적용 (기본 15dBm 차이 요구)
                // 연속 거부가 3회 이상이면 임계값을 20dBm으로 상향
                val hysteresisThreshold = if (consecutiveRejections >= MAX_CONSECUTIVE_REJECTIONS) {
                    RSSI_HYSTERESIS + REJECTION_THRESHOLD_BOOST
                } else {
                    RSSI_HYSTERESIS
                }
                val rssiDifference = avgNewRssi - avgOldRssi

                Log.i(SELECT_TAG, "   후보 평균: ${"%.1f".format(avgNewRssi)}dBm (${newSampleCount}개)")
                Log.i(SELECT_TAG, "   현재 평균: ${"%.1f".format(avgOldRssi)}dBm")
                Log.i(SELECT_TAG, "   차이: ${"%.1f".format(rssiDifference)}dBm | 임계값: ${hysteresisThreshold}dBm")

                // The difference is signed, so a candidate weaker than the current beacon always
                // counts as a rejection.
                if (rssiDifference < hysteresisThreshold) {
                    // Only this branch increments the counter. The other rejections leave it
                    // unchanged, and it resets to 0 on a pass or a switch.
                    consecutiveRejections++  // 연속 거부 횟수 증가
                    Log.d(TAG, "🔒 Hysteresis: avg RSSI diff ${"%.1f".format(rssiDifference)}dBm < ${hysteresisThreshold}dBm (rejections: $consecutiveRejections)")
                    Log.d(TAG, "   $newKey avg: ${"%.1f".format(avgNewRssi)}dBm (${newSampleCount} samples)")
                    Log.d(TAG, "   $oldKey avg: ${"%.1f".format(avgOldRssi)}dBm")
                    Log.i(SELECT_TAG, "❌ Hysteresis 미충족: ${"%.1f".format(rssiDifference)} < $hysteresisThreshold → 전환 거부 (연속거부: $consecutiveRejections)")
                    return false
                }
                // 히스테리시스 통과 시 연속 거부 카운터 리셋
                consecutiveRejections = 0
                Log.i(TAG, "🔄 Hysteresis passed: avg diff ${"%.1f".format(rssiDifference)}dBm >= ${hysteresisThreshold}dBm")
                Log.i(TAG, "   $newKey avg: ${"%.1f".format(avgNewRssi)}dBm (${newSampleCount} samples)")
                Log.i(SELECT_TAG, "✅ Hysteresis 통과: ${"%.1f".format(rssiDifference)} >= $hysteresisThreshold → 전환!")
            }
        }

        // Closest beacon 업데이트 (변경된 경우만)
        val previousBeacon = lastClosestBeacon
        // Also reached when there was no previous beacon. The first candidate past the throttle is
        // accepted with no sample or hysteresis checks.
        lastClosestBeacon = targetClosest
        consecutiveRejections = 0  // 비콘 전환 시 연속 거부 횟수 초기화

        // 이전 비콘 히스토리/필터 정리 (새 비콘 데이터만 사용)
        previousBeacon?.let { old ->
            val oldKey = old.identifier
            // Dropping the old beacon's history and filter means that switching back to it must
            // rebuild at least MIN_SAMPLES_FOR_SWITCH samples. Its later estimate also starts from
            // a fresh filter.
            rssiHistory.remove(oldKey)
            kalmanFilters.remove(oldKey)
            Log.d(TAG, "🧹 Cleared history/filter for previous beacon: $oldKey")
        }

        if (previousBeacon != null) {
            Log.i(TAG, "🎯 Closest beacon changed:")
            Log.i(TAG, "  From: ${previousBeacon.displayName}")
            Log.i(TAG, "    └─ RSSI: ${previousBeacon.rssi}dBm, Distance: ${"%.2f".format(previousBeacon.distance)}m")
            Log.i(TAG, "  To: ${targetClosest.displayName}")
            Log.i(TAG, "    └─ RSSI: ${targetClosest.rssi}dBm, Distance: ${"%.2f".format(targetClosest.distance)}m")
            Log.i(SELECT_TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            Log.i(SELECT_TAG, "🎯 비콘 전환 확정!")
            Log.i(SELECT_TAG, "   ${previousBeacon.major}:${previousBeacon.minor} (${previousBeacon.rssi}dBm)")
            Log.i(SELECT_TAG, "   → ${targetClosest.major}:${targetClosest.minor} (${targetClosest.rssi}dBm)")
            Log.i(SELECT_TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        } else {
            Log.i(TAG, "🎯 First closest beacon detected:")
            Log.i(TAG, "  ${targetClosest.displayName}")
            Log.i(TAG, "    └─ RSSI: ${targetClosest.rssi}dBm, Distance: ${"%.2f".format(targetClosest.distance)}m")
            Log.i(SELECT_TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            Log.i(SELECT_TAG, "🎯 첫 비콘 감지!")
            Log.i(SELECT_TAG, "   ${targetClosest.major}:${targetClosest.minor} (${targetClosest.rssi}dBm)")
            Log.i(SELECT_TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        }


        // 첫 감지 또는 다른 비콘으로 전환된 경우 true 반환
        return true
    }

    /**
     * Reset the tracker (useful for new scanning sessions)
     */
    fun reset() {
        // The persisted beacon in SharedPreferences is left untouched.
        lastClosestBeacon = null
        lastAnyBeaconDetectedTime = 0L
        lastCheckTime = 0L
        pendingClosest = null
        pendingAllBeacons = null
        lastPeriodicReportTime = null
        rssiHistory.clear()
        kalmanFilters.clear()
        consecutiveRejections = 0
        Log.d(TAG, "Closest beacon tracking reset (including Kalman filters)")
    }

    /**
     * lastClosestBeacon을 SharedPreferences에 저장
     */
    private fun saveLastClosestBeacon(beacon: BeaconInfo?) {
        if (beacon == null) {
            // apply() writes asynchronously. A null beacon removes the key, so nothing is restored
            // on the next start.
            sharedPreferences.edit().remove(KEY_LAST_CLOSEST_BEACON).apply()
            Log.d(TAG, "💾 Cleared lastClosestBeacon from SharedPreferences")
        } else {
            // Field order is uuid|major|minor|rssi|lastSeenTimestamp. restoreLastClosestBeacon
            // reads the fields back by these positions.
            val beaconData = listOf(
                beacon.uuid,
                beacon.major.toString(),
                beacon.minor.toString(),
                beacon.rssi.toString(),
                beacon.lastSeenTimestamp.toString()
            ).joinToString(BEACON_DATA_SEPARATOR)

            sharedPreferences.edit().putString(KEY_LAST_CLOSEST_BEACON, beaconData).apply()
            Log.d(TAG, "💾 Saved lastClosestBeacon to SharedPreferences: ${beacon.displayName}")
        }
    }

    /**
     * SharedPreferences에서 lastClosestBeacon 복원
     */
    private fun restoreLastClosestBeacon() {
        val savedData = sharedPreferences.getString(KEY_LAST_CLOSEST_BEACON, null) ?: return

        try {
            isRestoring = true

            val parts = savedData.split(BEACON_DATA_SEPARATOR)
            // Fewer than 5 fields leaves lastClosestBeacon null and keeps the stored string. A
            // non-numeric field throws and is handled below by deleting the key.
            if (parts.size >= 5) {
                val uuid = parts[0]
                val major = parts[1].toInt()
                val minor = parts[2].toInt()
                val rssi = parts[3].toInt()
                val lastSeenTimestamp = parts[4].toLong()

                // Distance is recomputed from the stored RSSI because distance is not persisted.
                // Proximity is likewise unknown after a restore.
                val distance = calculateDistanceFromRssi(rssi)
                val proximity = BeaconInfo.Proximity.UNKNOWN

                val restoredBeacon = BeaconInfo(
                    uuid = uuid,
                    major = major,
                    minor = minor,
                    rssi = rssi,
                    distance = distance,
                    proximity = proximity,
                    lastSeenTimestamp = lastSeenTimestamp
                )

                // The restored lastSeenTimestamp can be old, which puts the first comparison into
                // the 35 s+ tier if the beacon is not active.
                lastClosestBeacon = restoredBeacon

                Log.i(TAG, "📂 Restored lastClosestBeacon from SharedPreferences: ${restoredBeacon.displayName}")
                Log.d(TAG, "  └─ UUID: $uuid, Major: $major, Minor: $minor, RSSI: $rssi")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Failed to restore lastClosestBeacon: ${e.message}")
            sharedPreferences.edit().remove(KEY_LAST_CLOSEST_BEACON).apply()
        } finally {
            isRestoring = false
        }
    }

    /**
     * RSSI로부터 거리 계산
     */
    private fun calculateDistanceFromRssi(rssi: Int): Double {
        val measuredPower = -59
        // An RSSI of 0 gives -1.0 as an "unknown" distance.
        if (rssi == 0) return -1.0

        // Uses -59 dBm as a fixed measured power. At -59 the ratio is 1.0, giving about 0.89976 +
        // 0.111 ≈ 1.01 m. At -50 the ratio is 0.847, giving 0.847^10 ≈ 0.19 m.
        val ratio = rssi.toDouble() / measuredPower
        return if (ratio < 1.0) {
            Math.pow(ratio, 10.0)
        } else {
            0.89976 * Math.pow(ratio, 7.7095) + 0.111
        }
    }

    /**
     * 비콘 감지 시각 갱신
     */
    fun onBeaconDetected() {
        lastAnyBeaconDetectedTime = System.currentTimeMillis()
        Log.d(TAG, "🕐 Beacon detected, updated lastAnyBeaconDetectedTime")
    }

    /**
     * 타임아웃 체크
     * @return true면 타임아웃되어 closestBeacon을 null로 설정
     */
    fun checkTimeoutAndClear(): Boolean {
        // A value of 0 means no detection yet, so no timeout can fire. setLastDetectedTime(0) has
        // the same effect.
        if (lastAnyBeaconDetectedTime == 0L) return false  // 아직 비콘을 한 번도 감지하지 않음

        // closestBeacon이 null이면 타임아웃 체크 스킵
        if (lastClosestBeacon == null) return false

        val now = System.currentTimeMillis()
        val elapsed = now - lastAnyBeaconDetectedTime

        // Times out after 60 s without any beacon detection, not only the closest one. The UI flow
        // is not cleared here, and callers must act on the true result.
        if (elapsed >= CLOSEST_BEACON_TIMEOUT) {
            Log.i(TAG, "⏰ Timeout! No beacon detected for ${elapsed / 1000}s (>= ${CLOSEST_BEACON_TIMEOUT / 1000}s)")
            Log.i(TAG, "  Previous closest beacon: ${lastClosestBeacon?.displayName}")
            Log.i(TAG, "  Setting closestBeacon to null")

            // The history and Kalman filters are kept, so a returning beacon can use its old
            // samples.
            lastClosestBeacon = null

            return true
        }
        return false
    }
}
