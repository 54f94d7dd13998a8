package com.example.ibeaconsample.data.repository

import com.example.ibeaconsample.data.database.BeaconEventEntity
import com.example.ibeaconsample.data.database.EventDao
import com.example.ibeaconsample.domain.model.BeaconEvent
import com.example.ibeaconsample.domain.repository.EventRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Room에 저장되는 비콘 이벤트 Repository 구현체
 */
class EventRepositoryImpl(
    private val eventDao: EventDao
) : EventRepository {

    override suspend fun insertEvent(event: BeaconEvent) {
        eventDao.insert(BeaconEventEntity.fromDomain(event))
    }

    /**
     * Each DAO emission converts the whole list again, keeping the DAO's order.
     */
    override fun observeEvents(): Flow<List<BeaconEvent>> =
        eventDao.observeAll().map { entities -> entities.map { it.toDomain() } }
}
