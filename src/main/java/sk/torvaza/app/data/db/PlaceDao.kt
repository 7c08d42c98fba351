package sk.torvaza.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import sk.torvaza.app.data.entity.Place

@Dao
interface PlaceDao {
    @Insert
    suspend fun insert(place: Place): Long

    @Update
    suspend fun update(place: Place)

    @Query("DELETE FROM places WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT * FROM places WHERE id = :id")
    suspend fun getById(id: Long): Place?

    @Query("SELECT * FROM places ORDER BY name ASC")
    fun observeAll(): Flow<List<Place>>

    @Query("SELECT * FROM places ORDER BY name ASC")
    suspend fun getAll(): List<Place>
}
