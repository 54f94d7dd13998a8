package com.example.ibeaconsample.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * 비콘 이벤트 DAO
 */
@Dao
interface EventDao {

    /** 이벤트 저장, 생성된 id 반환 */
    @Insert
    suspend fun insert(event: BeaconEventEntity): Long

    /** 최신순 전체 이벤트 관찰 */
    @Query("SELECT * FROM beacon_events ORDER BY timestamp DESC, id DESC")
    fun observeAll(): Flow<List<BeaconEventEntity>>
}
