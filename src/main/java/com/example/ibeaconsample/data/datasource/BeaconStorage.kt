package com.example.ibeaconsample.data.datasource

import android.content.Context
import android.content.SharedPreferences
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists registered beacons as JSON in SharedPreferences and publishes every change.
 */
class BeaconStorage(context: Context) {

    companion object {
        private const val PREFS_NAME = "beacon_storage_prefs"
        private const val KEY_BEACONS = "registered_beacons"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * The TypeToken keeps the element type, so Gson builds RegisteredBeacon objects rather than
     * maps.
     */
    private val listType = object : TypeToken<List<RegisteredBeacon>>() {}.type

    /**
     * Must be declared after prefs, gson and listType, since load() uses all three during
     * construction. The list is read from storage only here.
     */
    private val _beacons = MutableStateFlow(load())

    /**
     * Current registered beacons.
     */
    fun getBeacons(): List<RegisteredBeacon> = _beacons.value

    /**
     * Replaces the whole list.
     */
    fun setBeacons(beacons: List<RegisteredBeacon>) {
        // apply() writes in the background, while the flow is updated at once.
        prefs.edit().putString(KEY_BEACONS, gson.toJson(beacons)).apply()
        // The list is copied, so later changes to the caller's list do not reach the flow.
        _beacons.value = beacons.toList()
    }

    /**
     * Adds [beacon], or replaces the one with the same identifier in place.
     */
    fun saveBeacon(beacon: RegisteredBeacon) {
        val current = getBeacons()
        setBeacons(
            if (current.any { it.identifier == beacon.identifier }) replace(current, beacon) else current + beacon
        )
    }

    /**
     * Removes the beacon with [identifier].
     */
    fun removeBeacon(identifier: String) {
        // An unknown identifier yields an equal list, which StateFlow does not emit again.
        setBeacons(getBeacons().filterNot { it.identifier == identifier })
    }

    /**
     * Replaces the beacon with the same identifier; does nothing if it is not stored.
     */
    fun updateBeacon(beacon: RegisteredBeacon) {
        val current = getBeacons()
        // Unlike saveBeacon, an identifier that is not stored is not added.
        if (current.any { it.identifier == beacon.identifier }) setBeacons(replace(current, beacon))
    }

    /**
     * Current list, emitted again after every change.
     */
    fun getRegisteredBeacons(): Flow<List<RegisteredBeacon>> = _beacons.asStateFlow()

    private fun replace(list: List<RegisteredBeacon>, beacon: RegisteredBeacon) =
        list.map { if (it.identifier == beacon.identifier) beacon else it }

    private fun load(): List<RegisteredBeacon> {
        val json = prefs.getString(KEY_BEACONS, null) ?: return emptyList()
        // Stored JSON "null" parses to null and is read as an empty list.
        return gson.fromJson<List<RegisteredBeacon>>(json, listType) ?: emptyList()
    }
}
