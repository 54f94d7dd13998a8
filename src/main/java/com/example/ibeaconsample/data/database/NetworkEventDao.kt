package com.example.ibeaconsample.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * 네트워크 이벤트 DAO
 */
@Dao
interface NetworkEventDao {

    /** 이벤트 저장, 생성된 id 반환 */
    @Insert
    suspend fun insert(event: NetworkEventEntity): Long

    /** 최신순 전체 이벤트 관찰 */
    @Query("SELECT * FROM network_events ORDER BY timestamp DESC, id DESC")
    fun observeAll(): Flow<List<NetworkEventEntity>>
}
