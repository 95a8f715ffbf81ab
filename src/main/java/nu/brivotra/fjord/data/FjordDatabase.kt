/*
 * Builds the Room database named fjord_database on the first getInstance call and reuses it after
 * that.
 */
package nu.brivotra.fjord.data

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Room finds its implementation, FjordDatabase_Impl, by name. One instance serves the whole
 * process.
 */
abstract class FjordDatabase : RoomDatabase() {
    abstract fun fjordDao(): FjordDao

    companion object {
        /**
         * Volatile so that a thread skipping the lock still sees the fully built instance.
         */
        @Volatile
        private var INSTANCE: FjordDatabase? = null

        fun getInstance(context: Context): FjordDatabase =
            INSTANCE ?: synchronized(this) {
                // The second check, under the lock, stops two first callers racing each other from
                // each building a database.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    FjordDatabase::class.java,
                    "fjord_database"
                ).build().also { INSTANCE = it }
            }
    }
}
