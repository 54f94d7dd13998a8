package com.example.ibeaconsample.data.repository

import com.example.ibeaconsample.data.database.NetworkEventDao
import com.example.ibeaconsample.data.database.NetworkEventEntity
import com.example.ibeaconsample.domain.model.NetworkEvent
import com.example.ibeaconsample.domain.repository.NetworkEventRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Room에 저장되는 네트워크 이벤트 Repository 구현체
 */
class NetworkEventRepositoryImpl(
    private val networkEventDao: NetworkEventDao
) : NetworkEventRepository {

    override suspend fun insertEvent(event: NetworkEvent) {
        networkEventDao.insert(NetworkEventEntity.fromDomain(event))
    }

    /**
     * Each DAO emission converts the whole list again, keeping the DAO's order.
     */
    override fun observeEvents(): Flow<List<NetworkEvent>> =
        networkEventDao.observeAll().map { entities -> entities.map { it.toDomain() } }
}
